/*
 * Sends an Exchange ActiveSync MeetingResponse command for a meeting invitation and, after the
 * server accepts it, mails a reply to the organizer. The event details travel in a
 * CalendarEventResponse, built either from a calendar Entity or from a received message's packed
 * meeting info. getRequestEntity checks the response value, the account and the mailbox server id,
 * then serializes the request. It also stores the checked value in responseStatus, which
 * handleResponse reads later, so the request must be built before the reply is handled. On a 200
 * reply with a body, createResponseMessage builds an event Entity with two attendees and passes
 * the resulting message to sendMessage.
 */
package com.velnenor.exchange.eas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.PackedString;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.MeetingResponseParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.utility.CalendarUtilities;
import com.velnenor.exchange.utility.SomcCalendarProviderUtilities;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.text.ParseException;

import org.apache.http.HttpEntity;

/**
 * Performs a basic MeetingResponse operation.
 */
public class EasSendMeetingResponse extends EasOperation {
    /**
     * Single-column projection that fromMessage uses to read the mailbox's server id from its
     * first row.
     */
    private static final String[] serverIdProjection = new String[] {"serverId"};

    /** The message received in email. */
    private final EmailContent.Message message;
    /** The response value converted to EAS values. */
    private int responseStatus;
    /** The original response value. */
    private final int responseValue;
    /** The event response e.g. event id, mailbox id. */
    private final CalendarEventResponse eventResponse;
    /** The sync id handed on to the response message. */
    private final String sourceSyncId;

    /**
     * Calendar-driven form: with no message, getRequestEntity checks the operation's own account.
     * The event's eventId becomes the sourceSyncId of the reply message, so eventResponse must be
     * non-null here.
     */
    public EasSendMeetingResponse(Context context, long accountId, int response,
            CalendarEventResponse eventResponse) {
        super(context, accountId);
        this.message = null;
        this.responseValue = response;
        this.eventResponse = eventResponse;
        this.sourceSyncId = this.eventResponse.eventId;
    }

    /**
     * Creates an instance of this class.
     *
     * @param context The current context.
     * @param accountId The message's accountId
     * @param message The message to send the meeting response for.
     * @param response The response value.
     */
    public EasSendMeetingResponse(final Context context, final long accountId,
            final EmailContent.Message message, final int response) {
        super(context, accountId);
        this.message = message;
        this.responseValue = response;
        // No source sync id is handed on to the reply message in this form.
        this.sourceSyncId = null;
        // Event data comes from the message's packed meeting info and its mailbox row, read
        // through the content resolver at construction time.
        this.eventResponse = CalendarEventResponse.fromMessage(context, message);
    }

    /**
     * Creates an instance of this class with a custom sourceSyncId.
     *
     * @param message used for referencing the eas calendar object
     * @param sourceSyncId sync id handed on to the response message
     */
    public EasSendMeetingResponse(final Context context, final long accountId,
            final EmailContent.Message message, final int response, final String sourceSyncId) {
        super(context, accountId);
        this.message = message;
        this.responseValue = response;
        // Unlike the two-argument message form, the caller's sync id is passed on to
        // createMessageForEntity when the reply is built.
        this.sourceSyncId = sourceSyncId;
        this.eventResponse = CalendarEventResponse.fromMessage(context, message);
    }

    /**
     * Writes the checked response value, the mailbox server id, an instance start for exception
     * events only, and the event sync id, all nested inside two opened elements.
     */
    private HttpEntity buildRequestEntity(int response, CalendarEventResponse eventResponse) {
        Serializer serializer = new Serializer();
        serializer.start(519).start(521);
        serializer.data(524, Integer.toString(response));
        serializer.data(518, eventResponse.mailboxServerId);
        // Only add instance date for exceptions.
        if (eventResponse != null && eventResponse.hasOriginalSyncId) {
            // dtStart is held in milliseconds and goes through convertMillis before formatDateTime
            // turns it into the string sent to the server.
            String eventStart = CalendarUtilities.formatDateTime(
                    CalendarUtilities.convertMillis(eventResponse.dtStart));
            serializer.data(526, eventStart);
        }
        serializer.data(520, eventResponse.syncId);
        // The two end() calls close the two elements opened at the start; adding a nested element
        // means adding a matching end().
        serializer.end().end().done();

        return makeEntity(serializer);
    }

    /**
     * Returns without sending unless the organizer string parses to exactly one address; an empty
     * value or two comma-separated addresses produce no reply.
     */
    private void createResponseMessage(CalendarEventResponse eventResponse, int response) {
        Address[] from = Address.parse(eventResponse.organizerEmail);
        if (from.length != 1) {
            return;
        }
        String organizerEmail = from[0].getAddress();

        String dtStampString = eventResponse.dtStamp;
        Long dtStartLong = eventResponse.dtStart;
        Long dtEndLong = eventResponse.dtEnd;
        // Missing timestamps are only logged; the entity is still built with the null values.
        if (TextUtils.isEmpty(dtStampString) || dtStartLong == null || dtEndLong == null) {
            Elog.warnFormatted(EasSendMeetingResponse.class, "blank dtStamp %s dtStart %s dtEnd %s", dtStampString,
                    dtStartLong, dtEndLong);
        }

        // Capacity six matches the six values put below.
        ContentValues entityValues = new ContentValues(6);
        Entity entity = new Entity(entityValues);
        entityValues.put("DTSTAMP", dtStampString);
        entityValues.put(Events.DTSTART, dtStartLong);
        entityValues.put(Events.DTEND, dtEndLong);
        entityValues.put(Events.EVENT_LOCATION, eventResponse.location);
        entityValues.put(Events.TITLE, eventResponse.title);
        entityValues.put(Events.ORGANIZER, organizerEmail);

        // Two attendee rows are attached: the account's own address as attendee and the parsed
        // organizer address as organizer.
        ContentValues selfAttendeeValues = new ContentValues(2);
        selfAttendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        selfAttendeeValues.put(Attendees.ATTENDEE_EMAIL, mAccount.emailAddress);
        entity.addSubValue(Attendees.CONTENT_URI, selfAttendeeValues);

        ContentValues organizerValues = new ContentValues(2);
        organizerValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
        organizerValues.put(Attendees.ATTENDEE_EMAIL, organizerEmail);
        entity.addSubValue(Attendees.CONTENT_URI, organizerValues);

        // Message flag for the EAS response value.
        int flag;
        // Response 1 maps to flag 64 and 3 to 128; any other value, including 2, maps to 256.
        switch (response) {
            case 1:
                flag = 64;
                break;
            case 3:
                flag = 128;
                break;
            default:
                flag = 256;
                break;
        }

        // createMessageForEntity can return null, and in that case nothing is sent.
        EmailContent.Message responseMessage = CalendarUtilities.createMessageForEntity(mContext, entity,
                flag, eventResponse.uid, mAccount, sourceSyncId);
        if (responseMessage != null) {
            sendMessage(mAccount, responseMessage);
        }
    }

    /**
     * Passes 1, 2 and 3 through unchanged and returns -1 for anything else, such as 0 or 4, which
     * getRequestEntity treats as a bad value.
     */
    private static int validateResponseValue(int response) {
        switch (response) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
        }
        return -1;
    }

    /**
     * A 200 reply with an empty body sends no reply message. A non-200 status throws IOException
     * unless it is an auth error; auth errors fall through and return 1 like a success.
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        final int status = response.getStatus();
        if (status == 200) {
            if (!response.isEmpty()) {
                final MeetingResponseParser parser = new MeetingResponseParser(response.getInputStream());
                parser.parse();
                // hasResponse is false only for a message whose packed RESPONSE value is "0";
                // fromEntity always sets it to true.
                if (eventResponse.hasResponse) {
                    createResponseMessage(eventResponse, responseStatus);
                }
            }
        } else if (!response.isAuthError()) {
            Elog.errorFormatted(EasSendMeetingResponse.class, "Meeting response request failed, code: %d",
                    status);
            throw new IOException();
        }
        return 1;
    }

    @Override
    protected String getCommand() {
        return "MeetingResponse";
    }

    /**
     * Each of the three checks below returns null and logs the reason instead of building a
     * request.
     */
    @Override
    protected HttpEntity getRequestEntity() {
        responseStatus = validateResponseValue(responseValue);
        if (responseStatus == -1) {
            Elog.errorFormatted(EasSendMeetingResponse.class, "Bad response value: %d", responseValue);
            return null;
        }
        // When a message is given, its own account must still load from the provider; otherwise
        // the operation's account is checked.
        Account account = mAccount;
        if (message != null) {
            account = Account.restoreAccountWithId(mContext, message.accountKey);
        }
        if (account == null) {
            Elog.error(EasSendMeetingResponse.class, "EasSendMeetingResponse: could not load account");
            return null;
        }

        // The mailbox server id is written into the request, so a mailbox row that was missing in
        // fromMessage stops the operation here.
        if (eventResponse.mailboxServerId == null) {
            Elog.error(EasSendMeetingResponse.class, "Calendar event response has not mailbox server id");
            return null;
        }

        return buildRequestEntity(responseStatus, eventResponse);
    }

    /**
     * Holds the event fields that both the request and the reply message need; the package-private
     * fields are read directly by the outer class.
     */
    public static class CalendarEventResponse {
        final boolean hasResponse;
        final String mailboxServerId;
        final String syncId;
        final String organizerEmail;
        final String dtStamp;
        final Long dtStart;
        final Long dtEnd;
        final String location;
        final String title;
        final String uid;
        /**
         * Set for exception events in fromEntity, and it alone decides whether an instance start
         * is written to the request.
         */
        final boolean hasOriginalSyncId;
        final String eventId;

        private CalendarEventResponse(boolean hasResponse, String mailboxServerId, String syncId,
                String organizerEmail, String dtStamp, Long dtStart, Long dtEnd, String location,
                String title, String uid, boolean hasOriginalSyncId, String eventId) {
            super();
            this.hasResponse = hasResponse;
            this.mailboxServerId = mailboxServerId;
            this.syncId = syncId;
            this.organizerEmail = organizerEmail;
            this.dtStamp = dtStamp;
            this.dtStart = dtStart;
            this.dtEnd = dtEnd;
            this.location = location;
            this.title = title;
            this.uid = uid;
            this.hasOriginalSyncId = hasOriginalSyncId;
            this.eventId = eventId;
        }

        /**
         * Creates a {@link CalendarEventResponse} instance with the corresponding data from the
         * passed {@code entity}.
         *
         * @param context the current context.
         * @param entity the {@link Entity} object to get the values from.
         * @param mailboxServerId the mailbox server id.
         */
        public static CalendarEventResponse fromEntity(Context context, Entity entity,
                String mailboxServerId) {
            // Scans the sub-values for an extended property named DTSTAMP, case-insensitively; a
            // later match overwrites an earlier one, and the value stays null when none is found.
            ContentValues values = entity.getEntityValues();
            String dtStamp = null;
            for (NamedContentValues ncv : entity.getSubValues()) {
                Uri uri = ncv.uri;
                ContentValues cv = ncv.values;
                if (uri.equals(ExtendedProperties.CONTENT_URI)) {
                    String propertyName = cv.getAsString(ExtendedProperties.NAME);
                    if ("DTSTAMP".equalsIgnoreCase(propertyName)) {
                        dtStamp = cv.getAsString(ExtendedProperties.VALUE);
                    }
                }
            }
            // A row with ORIGINAL_SYNC_ID counts as an exception, so the request targets the
            // series' original sync id rather than the row's own _SYNC_ID.
            boolean isException = values.getAsString(CalendarContract.Events.ORIGINAL_SYNC_ID)
                    != null;
            String syncId = isException ? values.getAsString(
                    CalendarContract.Events.ORIGINAL_SYNC_ID)
                    : values.getAsString(CalendarContract.Events._SYNC_ID);
            Long originalDtStart = values.getAsLong(CalendarContract.Events.DTSTART);
            Long originalDtEnd = values.getAsLong(CalendarContract.Events.DTEND);
            String organizerEmail = values.getAsString(CalendarContract.Events.ORGANIZER);
            String eventLocation = values.getAsString(CalendarContract.Events.EVENT_LOCATION);
            String eventTitle = values.getAsString(CalendarContract.Events.TITLE);
            String uid = values.getAsString(CalendarContract.Events.SYNC_DATA2);
            // The event id is looked up through the content resolver from the row's _ID; it later
            // becomes the reply's source sync id.
            String eventId =
                    SomcCalendarProviderUtilities.getEventSyncId(context.getContentResolver(),
                            values.getAsLong(CalendarContract.Events._ID));
            // Entity-built responses always count as having a response, so a reply message is
            // attempted once the server accepts the request.
            return new CalendarEventResponse(true, mailboxServerId, syncId, organizerEmail, dtStamp,
                    originalDtStart, originalDtEnd, eventLocation, eventTitle, uid, isException,
                    eventId);
        }

        /**
         * Creates a {@link CalendarEventResponse} instance from a message that is assumed to be a
         * meeting request message.
         */
        public static CalendarEventResponse fromMessage(Context context, EmailContent.Message message) {
            PackedString info = new PackedString(message.meetingInfo);
            // A missing RESPONSE key also counts as having a response; only the exact string "0"
            // turns it off.
            boolean hasResponse = !"0".equals(info.get("RESPONSE"));
            // Reads column 0 of the first row of the message's mailbox; the result is null when no
            // row is found.
            String mailboxServerId = Utility.getFirstRowString(context, ContentUris
                    .withAppendedId(Mailbox.CONTENT_URI, message.mailboxKey),
                    serverIdProjection, null, null, null, 0);
            String dtStamp = info.get("DTSTAMP");
            if (dtStamp != null) {
                dtStamp = CalendarUtilities.convertDtStamp(dtStamp);
            }
            Long dtStart = null;
            Long dtEnd = null;

            // If DTSTART fails to parse, both times stay null; if only DTEND fails, dtStart keeps
            // its value. Failures are logged at debug level and not rethrown.
            try {
                dtStart = Utility.parseDateTimeToMillis(info.get("DTSTART"));
                dtEnd = Utility.parseDateTimeToMillis(info.get("DTEND"));
            } catch (ParseException e) {
                Elog.debugWithThrowable(EasSendMeetingResponse.class, "Parse error for DTSTART/DTEND tags.", e);
            }
            // The message's serverId serves as the sync id, and a message-built response is never
            // treated as an exception and carries no event id.
            return new CalendarEventResponse(hasResponse, mailboxServerId, message.serverId,
                    info.get("ORGMAIL"), dtStamp, dtStart, dtEnd, info.get("LOC"),
                    info.get("TITLE"), info.get("UID"), false, null);
        }
    }

}
