package com.velnenor.email.activity.setup;

import android.content.Context;
import android.content.Intent;

/**
 * Intent whose started activity passes its result on to the original caller.
 */
public class ForwardingIntent extends Intent {
    public ForwardingIntent(final Context context, final Class<?> cls) {
        super(context, cls);
        // The caller must start this with startActivity, not startActivityForResult. The result
        // then goes back to whoever started the calling activity.
        setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
