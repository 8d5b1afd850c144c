/*
 * Maps one row of the credential table to fields and back: restore reads the columns by their
 * index in CONTENT_PROJECTION, and toContentValues writes them by name and leaves _id to the
 * provider.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The OAuth tokens of a HostAuth whose 0x10 flag is set.
 */
public final class Credential extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/credential");
    public static final String[] CONTENT_PROJECTION = {
        "_id", "provider", "accessToken", "refreshToken", "expiration"
    };

    /**
     * Kept in the column named "provider".
     */
    public String providerId;
    public String accessToken;
    public String refreshToken;
    public long expiration;

    public Credential() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Null for a negative id or a missing row.
     */
    public static Credential restoreCredentialsWithId(Context context, long id) {
        return restoreContentWithId(context, Credential.class, CONTENT_URI, CONTENT_PROJECTION,
                id);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        id = c.getLong(0);
        providerId = c.getString(1);
        accessToken = c.getString(2);
        refreshToken = c.getString(3);
        expiration = c.getLong(4);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("provider", providerId);
        v.put("accessToken", accessToken);
        v.put("refreshToken", refreshToken);
        v.put("expiration", expiration);
        return v;
    }
}
