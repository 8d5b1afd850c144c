package com.velnenor.email.activity;

import android.os.Bundle;

/**
 * The page of the message pager for a meeting invitation. It shows the invitation as a message;
 * the pager's reply bar shows the calendar actions instead of reply and forward for it.
 */
public class MessageViewCalendarFragment extends MessageViewFragment {

    public static MessageViewCalendarFragment newInstance2(long messageId, String searchQuery) {
        if (messageId == -1) {
            throw new IllegalArgumentException();
        }
        MessageViewCalendarFragment f = new MessageViewCalendarFragment();
        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putString("searchQuery", searchQuery);
        f.setArguments(args);
        return f;
    }
}
