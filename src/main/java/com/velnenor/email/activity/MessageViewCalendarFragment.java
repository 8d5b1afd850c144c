package com.velnenor.email.activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.velnenor.email.R;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.mail.log.Elog;

/**
 * The page of the message pager for a meeting invitation. It shows the invitation as a message;
 * the pager's reply bar shows the calendar actions instead of reply and forward for it. Accept,
 * Maybe and Decline ask for a comment, then send the response through the Exchange service.
 */
public class MessageViewCalendarFragment extends MessageViewFragment
        implements MeetingInvitationResponeDialog.Callback {

    public static MessageViewCalendarFragment newInstance(long messageId, String searchQuery) {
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

    @Override
    public void setupActions(View view, boolean visible) {
        super.setupActions(view, visible);
        View calendarActions = view.findViewById(R.id.message_view_actions_calendar);
        setActionVisible(calendarActions, R.id.action_invite_accept, visible);
        setActionVisible(calendarActions, R.id.action_invite_maybe, visible);
        setActionVisible(calendarActions, R.id.action_invite_decline, visible);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_invite_accept:
            case R.id.action_invite_maybe:
            case R.id.action_invite_decline:
                if (isFragmentReady()) {
                    MeetingInvitationResponeDialog.showDialog(getFragmentManager(), this,
                            view.getId());
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onResponse(int response, String text) {
        try {
            EmailServiceUtils.getExchangeService(mContext).sendMeetingResponseWithComments(
                    getMessage().id, response, text);
        } catch (RemoteException e) {
            Elog.warn(MessageViewCalendarFragment.class, "sendMeetingResponse: " + e);
        }
    }
}
