package com.velnenor.exchange.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of EAS and iCalendar, and the iCalendar reply mail that answers a meeting
 * request.
 */
public class CalendarUtilities {
    /** Message flags of a meeting reply: accepted, declined, tentative. */
    public static final int FLAG_ACCEPT = 64;
    public static final int FLAG_DECLINE = 128;
    public static final int FLAG_TENTATIVE = 256;

    private static final String ICAL_UTC = "yyyyMMdd'T'HHmmss'Z'";
    private static final String EAS_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Milliseconds as an iCalendar UTC time, e.g. 20240131T093000Z. */
    public static String convertMillis(long millis) {
        return utcFormat(ICAL_UTC).format(new Date(millis));
    }

    /**
     * An iCalendar UTC time (20240131T093000Z) as an EAS time (2024-01-31T09:30:00.000Z); other
     * values are returned unchanged.
     */
    public static String formatDateTime(String icalTime) {
        try {
            return utcFormat(EAS_UTC).format(utcFormat(ICAL_UTC).parse(icalTime));
        } catch (ParseException e) {
            return icalTime;
        }
    }

    /**
     * An EAS DTStamp (2024-01-31T09:30:00.000Z) as an iCalendar UTC time; other values are
     * returned unchanged.
     */
    public static String convertDtStamp(String dtStamp) {
        String value = dtStamp.trim();
        try {
            Date date = value.indexOf('-') > 0 ? utcFormat(value.indexOf('.') > 0 ? EAS_UTC
                    : "yyyy-MM-dd'T'HH:mm:ss'Z'").parse(value) : utcFormat(ICAL_UTC).parse(value);
            return convertMillis(date.getTime());
        } catch (ParseException e) {
            return value;
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\n", "\\n");
    }

    /**
     * Builds the mail that answers a meeting request: an iCalendar REPLY from the attendee (the
     * account) to the organizer, with the answer given by the flag.
     *
     * @param entity event values (DTSTAMP, DTSTART, DTEND, location, title, organizer) with the
     *        attendee rows as sub values
     * @param flag {@link #FLAG_ACCEPT}, {@link #FLAG_DECLINE} or {@link #FLAG_TENTATIVE}
     * @param uid the iCalendar UID of the meeting
     * @param account the answering account
     * @param sourceSyncId server id of the request message, kept as the message's source
     * @return the message, or null when the event names no organizer
     */
    public static EmailContent.Message createMessageForEntity(Context context, Entity entity,
            int flag, String uid, Account account, String sourceSyncId) {
        ContentValues values = entity.getEntityValues();
        String organizer = values.getAsString(Events.ORGANIZER);
        if (organizer == null) {
            for (Entity.NamedContentValues ncv : entity.getSubValues()) {
                Integer relationship = ncv.values.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
                if (relationship != null && relationship == Attendees.RELATIONSHIP_ORGANIZER) {
                    organizer = ncv.values.getAsString(Attendees.ATTENDEE_EMAIL);
                }
            }
        }
        if (organizer == null) {
            return null;
        }
        String partStat;
        String verb;
        if (flag == FLAG_ACCEPT) {
            partStat = "ACCEPTED";
            verb = "Accepted";
        } else if (flag == FLAG_DECLINE) {
            partStat = "DECLINED";
            verb = "Declined";
        } else {
            partStat = "TENTATIVE";
            verb = "Tentative";
        }
        String title = values.getAsString(Events.TITLE);
        String dtStamp = values.getAsString("DTSTAMP");
        if (dtStamp == null) {
            dtStamp = convertMillis(System.currentTimeMillis());
        }
        StringBuilder ics = new StringBuilder();
        ics.append("BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\nPRODID:Velnenor Email\r\nVERSION:2.0\r\n");
        ics.append("BEGIN:VEVENT\r\n");
        if (uid != null) {
            ics.append("UID:").append(uid).append("\r\n");
        }
        ics.append("DTSTAMP:").append(dtStamp).append("\r\n");
        Long start = values.getAsLong(Events.DTSTART);
        Long end = values.getAsLong(Events.DTEND);
        if (start != null) {
            ics.append("DTSTART:").append(convertMillis(start)).append("\r\n");
        }
        if (end != null) {
            ics.append("DTEND:").append(convertMillis(end)).append("\r\n");
        }
        String location = values.getAsString(Events.EVENT_LOCATION);
        if (location != null) {
            ics.append("LOCATION:").append(escape(location)).append("\r\n");
        }
        ics.append("SUMMARY:").append(escape(title)).append("\r\n");
        ics.append("ORGANIZER:MAILTO:").append(organizer).append("\r\n");
        ics.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=").append(partStat)
                .append(":MAILTO:").append(account.emailAddress).append("\r\n");
        ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        EmailContent.Message message = new EmailContent.Message();
        message.subject = verb + ": " + (title != null ? title : "");
        message.from = new Address(account.emailAddress, account.displayName).pack();
        message.to = new Address(organizer).pack();
        message.timeStamp = System.currentTimeMillis();
        message.flags = flag;
        message.mFlagLoaded = 1;
        message.mFlagRead = true;
        message.accountKey = account.id;
        message.serverId = sourceSyncId;
        message.text = verb + ": " + (title != null ? title : "");

        EmailContent.Attachment attachment = new EmailContent.Attachment();
        byte[] bytes = ics.toString().getBytes(StandardCharsets.UTF_8);
        attachment.fileName = "invite.ics";
        attachment.mimeType = "text/calendar; method=REPLY";
        attachment.contentBytes = bytes;
        attachment.size = bytes.length;
        attachment.accountKey = account.id;
        message.attachments = new ArrayList<>();
        message.attachments.add(attachment);
        return message;
    }
}
