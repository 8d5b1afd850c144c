/*
 * Mirrors one server calendar folder into the Android calendar provider. The constructor finds or
 * creates a single calendar row keyed by the account address, the account type and the mailbox
 * server id, and passes that row id to each parser it creates. The parser turns each command in
 * the sync response into queued delete and insert operations on event rows, and commitChanges
 * applies them as one batch. Event ids reported through onResponseSent are kept until
 * onSyncComplete, which clears their dirty flag and empties the list.
 */
package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.adapter.AbstractSyncAdapter;
import com.velnenor.exchange.adapter.AbstractSyncParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The calendar collection: the events of a calendar mailbox, kept in the calendar provider in a
 * calendar of the account.
 */
public class EasSyncCalendar extends EasSyncCollectionTypeBase {
    /**
     * Written to and matched against the provider's ACCOUNT_TYPE column; EasSyncContacts uses the
     * same value.
     */
    private static final String ACCOUNT_TYPE = "com.velnenor.exchange";

    /**
     * Fixed at construction; it is -1 when the provider was unavailable, the query threw, or the
     * insert returned no uri, and the parser then drops every command.
     */
    private final long mCalendarId;

    public EasSyncCalendar(Context context, Account account, Mailbox mailbox) {
        super(account.emailAddress);
        // Runs a provider query, and possibly an insert, on the constructing thread.
        mCalendarId = findOrCreateCalendar(context, account, mailbox);
    }

    /** The row id of the account's calendar in the calendar provider; -1 without one. */
    protected long getCalendarId() {
        return mCalendarId;
    }

    /** The uri as the account's sync adapter uses it. */
    protected static Uri asSyncAdapter(Uri uri, Account account) {
        // Static so the nested parser can build uris with its own account.
        return EasSyncTasks.buildSyncAdapterUri(uri, account.emailAddress, ACCOUNT_TYPE);
    }

    /** A meeting response for the event was sent: the event is no longer dirty. */
    protected void onResponseSent(Long eventId) {
        // Only records the id; the provider update waits for onSyncComplete, which skips null ids.
        mSentEventIds.add(eventId);
    }

    /**
     * Filled by onResponseSent and drained by onSyncComplete; a duplicate id just repeats the same
     * update.
     */
    private final ArrayList<Long> mSentEventIds = new ArrayList<>();

    @Override
    public void onSyncComplete(Context context, Account account) {
        // One value map serves every update because only the dirty flag changes.
        ContentValues cv = new ContentValues(1);
        cv.put(Events.DIRTY, 0);
        for (Long id : mSentEventIds) {
            if (id != null) {
                // Each id becomes an update of that single event row; an id whose row is gone
                // updates nothing.
                context.getContentResolver().update(asSyncAdapter(
                        ContentUris.withAppendedId(Events.CONTENT_URI, id), account), cv, null,
                        null);
            }
        }
        // Emptied so a later sync does not update the same rows again.
        mSentEventIds.clear();
    }

    /** Deletes the account's calendars (with their events). */
    public static void removeAccountCalendars(Context context, String emailAddress) {
        try {
            // The selection has no _SYNC_ID term, so every calendar of this account and type is
            // removed, whatever its mailbox.
            context.getContentResolver().delete(EasSyncTasks.buildSyncAdapterUri(
                    Calendars.CONTENT_URI, emailAddress, ACCOUNT_TYPE),
                    Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                    new String[] {emailAddress, ACCOUNT_TYPE});
        } catch (RuntimeException e) {
            // Provider errors are logged and not rethrown, so the caller cannot tell whether
            // anything was deleted.
            Elog.errorWithThrowable(EasSyncCalendar.class, "Cannot remove calendars", e);
        }
    }

    /**
     * Matching on the mailbox server id as well gives each calendar mailbox of the account its own
     * calendar; if several rows match, the first one is used.
     */
    private static long findOrCreateCalendar(Context context, Account account, Mailbox mailbox) {
        ContentResolver cr = context.getContentResolver();
        try (Cursor c = cr.query(Calendars.CONTENT_URI, new String[] {Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND "
                        + Calendars._SYNC_ID + "=?",
                new String[] {account.emailAddress, ACCOUNT_TYPE, mailbox.serverId}, null)) {
            // A null cursor returns -1 at once, without trying an insert.
            if (c == null) {
                Elog.error(EasSyncCalendar.class, "Calendar provider not available");
                return -1;
            }
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (RuntimeException e) {
            Elog.errorWithThrowable(EasSyncCalendar.class, "Calendar provider failed", e);
            // A query failure also gives -1, leaving the collection with no calendar.
            return -1;
        }
        // Reached only when the query succeeded but found no matching calendar.
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, account.emailAddress);
        cv.put(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        cv.put(Calendars.NAME, mailbox.displayName);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, mailbox.displayName);
        cv.put(Calendars._SYNC_ID, mailbox.serverId);
        cv.put(Calendars.OWNER_ACCOUNT, account.emailAddress);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars.VISIBLE, 1);
        // Takes the device's default zone at creation time; event rows carry their own UTC zone.
        cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = cr.insert(asSyncAdapter(Calendars.CONTENT_URI, account), cv);
        // parseId reads the numeric last path segment of the returned row uri.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    @Override
    public int getCollectionType() {
        return 65;
    }

    @Override
    public AbstractSyncParser createParser(Context context, Account account, Mailbox mailbox,
            InputStream stream) throws IOException {
        // The parser still reads the whole stream when the id is -1, but queues nothing.
        return new CalendarSyncParser(context, stream, mailbox, account, mCalendarId);
    }

    @Override
    public void prepare(Context context) {
    }

    @Override
    public void writeRequest(Context context, Serializer s, double protocolVersion,
            Account account, Mailbox mailbox, boolean isPartRequest, int windowSize) {
        // Passes "0" where the contacts collection passes null; the mailbox, account and
        // part-request flag are not used.
        writeSyncOptions(s, "0", protocolVersion, windowSize);
    }

    @Override
    public void processItem(Context context, long mailboxId) {
    }

    /** Parses calendar changes into event rows of the account's calendar. */
    static class CalendarSyncParser extends AbstractSyncParser {
        private final long mCalendarId;
        /**
         * Accumulates across every command in the response and stays until commitChanges.
         */
        private final ArrayList<AbstractSyncAdapter.Operation> mOps = new ArrayList<>();

        CalendarSyncParser(Context context, InputStream in, Mailbox mailbox, Account account,
                long calendarId) throws IOException {
            super(context, context.getContentResolver(), in, mailbox, account);
            mCalendarId = calendarId;
        }

        private Uri eventsUri() {
            return asSyncAdapter(Events.CONTENT_URI, account);
        }

        @Override
        public void parseOptions() throws IOException {
            // Only child tags 7, 8 and 9 are handled as commands; any other child is skipped
            // whole.
            while (nextTag(22) != END) {
                if (tag == 7 || tag == 8 || tag == 9) {
                    parseCommand(tag);
                } else {
                    skipTag();
                }
            }
        }

        /**
         * Collects the server id and the event values in whatever order they appear, then decides.
         * Command 7 only inserts, 9 only deletes, and 8 deletes then inserts, so an 8 with server
         * id "A" replaces every row with _SYNC_ID "A" in this calendar by one new row.
         */
        private void parseCommand(int command) throws IOException {
            String serverId = null;
            ContentValues cv = null;
            while (nextTag(command) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    cv = parseEvent();
                } else {
                    skipTag();
                }
            }
            // The command's tags have already been consumed, so dropping it here leaves the parser
            // positioned at the next command.
            if (serverId == null || mCalendarId < 0) {
                return;
            }
            // The delete is limited to this calendar, so rows with the same server id in another
            // calendar are left alone.
            if (command != 7) {
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newDelete(eventsUri()).withSelection(Events._SYNC_ID + "=? AND "
                                + Events.CALENDAR_ID + "=?", new String[] {serverId,
                                String.valueOf(mCalendarId)}).build()));
            }
            // With no event element, cv stays null and a command 8 ends up only deleting.
            if (command != 9 && cv != null) {
                // parseEvent never sets these two columns; they are what later deletes select on.
                cv.put(Events._SYNC_ID, serverId);
                cv.put(Events.CALENDAR_ID, mCalendarId);
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newInsert(eventsUri()).withValues(cv).build()));
            }
        }

        /**
         * Picks a pattern by whether a '-' appears after the first character: the hyphenated form
         * with milliseconds, or the compact form otherwise. Both are read as UTC and return epoch
         * milliseconds; a mismatch throws ParseException.
         */
        private static long parseTime(String value) throws ParseException {
            // A fresh formatter per call shares no SimpleDateFormat state between calls.
            SimpleDateFormat format = new SimpleDateFormat(value.indexOf('-') > 0
                    ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        }

        private ContentValues parseEvent() throws IOException {
            ContentValues cv = new ContentValues();
            // Set first because the times below are stored as UTC epoch milliseconds.
            cv.put(Events.EVENT_TIMEZONE, "UTC");
            while (nextTag(29) != END) {
                // The try sits inside the loop, so a bad time loses only that one field, is
                // logged, and parsing goes on with the next tag.
                try {
                    switch (tag) {
                        case 294:
                            cv.put(Events.TITLE, getValue());
                            break;
                        case 295:
                            cv.put(Events.DTSTART, parseTime(getValue()));
                            break;
                        case 274:
                            cv.put(Events.DTEND, parseTime(getValue()));
                            break;
                        case 279:
                            cv.put(Events.EVENT_LOCATION, getValue());
                            break;
                        case 262:
                            cv.put(Events.ALL_DAY, getValueInt());
                            break;
                        case 281:
                            cv.put(Events.ORGANIZER, getValue());
                            break;
                        case 296:
                            cv.put(Events.SYNC_DATA2, getValue());
                            break;
                        case 1098:
                            // Only child 1099 is kept, as the description; if it repeats, the last
                            // value wins.
                            while (nextTag(1098) != END) {
                                if (tag == 1099) {
                                    cv.put(Events.DESCRIPTION, getValue());
                                } else {
                                    skipTag();
                                }
                            }
                            break;
                        default:
                            skipTag();
                            break;
                    }
                } catch (ParseException e) {
                    Elog.error(CalendarSyncParser.class, "Bad event time");
                }
            }
            return cv;
        }

        @Override
        public void parseAddRequest() throws IOException {
            // Add-request responses are skipped entirely in this collection.
            skipTag();
        }

        @Override
        public void commitChanges() throws RemoteException, OperationApplicationException {
            // Applied as one batch under the calendar authority; if applyOperations throws, the
            // list is not cleared and the operations stay queued.
            if (!mOps.isEmpty()) {
                applyOperations(contentResolver, CalendarContract.AUTHORITY, mOps);
                mOps.clear();
            }
        }
    }
}
