/*
 * Sends meeting replies to the Exchange server for calendar events the user has changed locally.
 * The static entry point sendMeetingResponses runs only for protocol version 14.0 or higher. It
 * loads each mailbox found for the account and builds one instance per mailbox. That instance
 * queries the dirty events of its calendar and turns each into an EasSendMeetingResponse command,
 * with a response code taken from the attendee status. It calls onResponseSent after each send and
 * onSyncComplete once all events are handled.
 */
package com.velnenor.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.io.IOException;

/**
 * Sends meeting responses for exchange events marked as dirty.
 */
public class EasSyncCalendarMeetingResponse extends EasSyncCalendar {

    /**
     * Private, so instances are created only inside sendMeetingResponses, one per mailbox.
     */
    private EasSyncCalendarMeetingResponse(final Context context, final Account account, final Mailbox mailbox) {
        super(context, account, mailbox);
    }

    /**
     * Conversion between meeting attendance status and exchange meeting response codes.
     * @param attendanceStatus A calendar attendee status.
     * @return The exchange meeting response code, or -1 if there is none.
     */
    private int toResponseType(final int attendanceStatus) {
        // Accepted maps to 1, tentative to 2 and declined to 3; any other status, including none
        // and invited, yields -1.
        switch (attendanceStatus) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return 1;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return 3;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return 2;
            case Attendees.ATTENDEE_STATUS_NONE: // fall through
            case Attendees.ATTENDEE_STATUS_INVITED:
            default:
                return -1;
        }
    }

    /**
     * Skips events the user organized or deleted and those with no self status. Otherwise it sends
     * the reply and then calls onResponseSent whatever result code the command returns.
     */
    private void sendResponseForEvent(final Context context, final Entity entityEvent, final Account account, final Mailbox mailbox)
            throws IOException {
        ContentValues event = entityEvent.getEntityValues();
        final int selfAttendeeStatus = event.getAsInteger(Events.SELF_ATTENDEE_STATUS);
        // The flags are compared with 1, so only a stored value of exactly 1 counts as deleted or
        // as organizer.
        final boolean deleted = event.getAsInteger(Events.DELETED) == 1;
        final boolean organizedByMe = (event.getAsInteger(Events.IS_ORGANIZER)) == 1;

        if (organizedByMe || deleted) {
            //do not synchronously reply to own or to deleted events.
            return;
        }

        if (selfAttendeeStatus == Attendees.ATTENDEE_STATUS_NONE) {
            //event attendance status not set by user.
            return;
        }

        Elog.warnFormatted(EasSyncCalendarMeetingResponse.class, " for account %s with id:%d and protocol version:%s",
                account.emailAddress, account.id, account.protocolVersion);

        // A status outside accepted, tentative and declined is passed on to the command as -1.
        final int meetingResponse = toResponseType(selfAttendeeStatus);
        final EasSendMeetingResponse.CalendarEventResponse response =
                EasSendMeetingResponse.CalendarEventResponse.fromEntity(context, entityEvent, mailbox.serverId);
        final EasSendMeetingResponse sendMeetingResponseCmd = new EasSendMeetingResponse(
                context, account.id, meetingResponse, response);

        final int result = sendMeetingResponseCmd.performOperation();
        Elog.warnFormatted(EasSyncCalendarMeetingResponse.class, "EasSyncCalendarMeetingResponse result=%d", result);
        // onResponseSent receives the local event id and is reached only when performOperation
        // returned without throwing.
        final Long eventId = event.getAsLong(Events._ID);
        onResponseSent(eventId);
    }

    private void sendDirtyEventResponses(final Context context, final Account account, final Mailbox mailbox) {
        // go through the dirty events for this account and synchronously respond
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final String[] selectionArgs = { Long.toString(getCalendarId()) };
            // The calendar id is bound through the ? placeholder, and the URI is marked as coming
            // from a sync adapter for this account.
            final Cursor dirtyEventsCursor = contentResolver.query(
                    asSyncAdapter(Events.CONTENT_URI, account),
                    null,//default projection
                    "dirty=1 AND calendar_id=?",
                    selectionArgs,
                    null//order
                    );

            // A null cursor ends the pass without calling onSyncComplete.
            if (dirtyEventsCursor == null) {
                return;
            }

            final EntityIterator eventIterator = EventsEntity.newEntityIterator(dirtyEventsCursor,
                    contentResolver);
            // The finally closes the iterator even when a send throws. An IOException from any
            // event stops the loop, skips onSyncComplete and is only logged below.
            try {
                while (eventIterator.hasNext()) {
                    final Entity entityEvent = eventIterator.next();
                    sendResponseForEvent(context, entityEvent, account, mailbox);
                }
            } finally {
                eventIterator.close();
            }
            onSyncComplete(context, account);
        } catch (final IOException e) {
            Elog.errorWithThrowable(EasSyncCalendarMeetingResponse.class, "sendMeetingResponse", e);
        }
    }

    /**
     * Sends meeting responses for dirty events in the specified account
     * @param context The context to use.
     * @param account The account to send responses for.
     */
    public static void sendMeetingResponses(final Context context, final Account account) {
        // Without a stored version the value stays 0 and nothing is sent. For example, "14.1"
        // parses to 14.1 and passes the check, while "12.1" does not.
        double protocolVersion = 0;
        if (account.protocolVersion != null) {
            protocolVersion = Double.parseDouble(account.protocolVersion);
        }
        if (protocolVersion >= 14.0) {
            // The first column of each row holds a mailbox id; the 65 argument is passed as given
            // to Mailbox.queryMailboxIds.
            Cursor cursor = Mailbox.queryMailboxIds(context.getContentResolver(), account.id, 65);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long mailboxId = cursor.getLong(0);
                        Mailbox mailbox = Mailbox.load(context, mailboxId);
                        // A new instance is built for each mailbox, so each pass works on that
                        // mailbox's calendar and server id.
                        EasSyncCalendarMeetingResponse easSyncCalendarMeetingResponse = new EasSyncCalendarMeetingResponse(context, account, mailbox);
                        easSyncCalendarMeetingResponse.sendDirtyEventResponses(context, account, mailbox);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }
}
