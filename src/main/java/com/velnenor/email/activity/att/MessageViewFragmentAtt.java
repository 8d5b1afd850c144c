/*
 * Deprecated subclass of MessageViewFragment that declares nothing of its own.
 */
package com.velnenor.email.activity.att;

import com.velnenor.email.activity.MessageViewFragment;

@Deprecated
public class MessageViewFragmentAtt extends MessageViewFragment {
}
