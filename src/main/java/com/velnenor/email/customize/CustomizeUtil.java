/*
 * Small helpers that classify folder cursor rows for the customize list and read the synced flag
 * that SaveSyncSettingsTask writes.
 */
package com.velnenor.email.customize;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.folder.FolderListUtil;

public class CustomizeUtil {

    public static String getFolderProperty(Context context, long id) {
        return FolderProperties.getInstance().getFilterHint(context, id);
    }

    public static boolean isRegularFolder(Cursor cursor) {
        return FolderListUtil.getFolderType(cursor) == 0;
    }

    public static boolean isFilterFolder(Cursor cursor) {
        return FolderListUtil.getRowType(cursor) == 5;
    }

    public static boolean isSyncedFolder(Cursor cursor) {
        // Any value other than 1 counts as not synced.
        return cursor.getInt(cursor.getColumnIndex("syncedFolder")) == 1;
    }
}
