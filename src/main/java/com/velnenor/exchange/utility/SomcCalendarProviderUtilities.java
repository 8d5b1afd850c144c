package com.velnenor.exchange.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

/**
 * Reads calendar provider columns that the Exchange engine keeps for its events.
 */
public class SomcCalendarProviderUtilities {
    private static final String[] SYNC_ID_PROJECTION = {Events._SYNC_ID};

    /**
     * The server id (_sync_id) of the event with the given row id, or null when there is no such
     * event.
     */
    public static String getEventSyncId(ContentResolver resolver, Long eventId) {
        if (eventId == null) {
            return null;
        }
        try (Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                SYNC_ID_PROJECTION, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        return null;
    }
}
