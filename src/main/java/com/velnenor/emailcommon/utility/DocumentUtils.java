package com.velnenor.emailcommon.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

public class DocumentUtils {

    /**
     * Returns the path in the file system of the content behind the URI: the path of a file URI,
     * else the DATA column its provider reports.
     *
     * @throws FileNotFoundException if the provider knows no path for it
     */
    public static String getFilePath(Context context, Uri uri) throws FileNotFoundException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        throw new FileNotFoundException("No file path for " + uri);
    }
}
