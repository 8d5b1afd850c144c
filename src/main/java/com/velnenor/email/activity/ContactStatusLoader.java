/*
 * Looks up a contact by email address in the contacts provider and builds a Result holding an
 * avatar bitmap, a presence icon resource and a contact lookup URI. queryContact does the provider
 * work and returns null when the contacts permission is missing or no row matches.
 * getContactResult then substitutes an offline default and fills any missing avatar with a letter
 * bitmap built from the display name and address. The loader starts a fresh query every time it is
 * started and cancels it when stopped.
 */
package com.velnenor.email.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.velnenor.email.utils.LettersImageUtil;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

public class ContactStatusLoader extends AsyncTaskLoader<ContactStatusLoader.Result> {

    /**
     * Read by position: column 0 is taken as the id of the data row holding the photo, column 1 as
     * the presence status.
     */
    final static String[] projection = new String[] {
        "photo_id",
        "contact_presence",
    };

    /**
     * Single column read as a blob from the photo data row.
     */
    final static String[] dataProjection = new String[] { "data15" };

    public static class Result {
        public Result(final Bitmap avatar, final int presenceIconResId, final Uri contactLookupUri) {
            this.avatar = avatar;
            this.presenceIconResId = presenceIconResId;
            this.contactLookupUri = contactLookupUri;
        }

        /**
         * A result counts as offline when its icon is the platform offline presence drawable, as
         * in the default result.
         */
        public boolean isOffline() {
            return android.R.drawable.presence_offline == presenceIconResId;
        }

        private static Result createDefault() {
            return new Result(null, android.R.drawable.presence_offline, null);
        }

        /**
         * Left non-final so getContactResult can fill in a letter bitmap after the query.
         */
        public Bitmap avatar;
        public final int presenceIconResId;
        public final Uri contactLookupUri;
    }

    private final String emailAddress;
    private final String displayName;

    /**
     * Constructor.
     * @param context Activity context
     * @param emailAddress Email address
     * @param displayName Display name
     */
    public ContactStatusLoader(final Context context, final String emailAddress, final String displayName) {
        super(context);
        this.emailAddress = emailAddress;
        this.displayName = displayName;
    }

    /**
     * Returns null when the permission is missing, the query returns no cursor, or the cursor is
     * empty; the cursor is closed in the finally block on both the empty and the found path.
     */
    private static Result queryContact(final Context context, final String emailAddress) {
        // Do this query only if contact permission is granted
        if (!PermissionsHelper.hasPermission(context, android.Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        final Uri requestUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                Uri.encode(emailAddress));
        final Cursor statusCursor = context.getContentResolver().query(requestUri,
                projection, null, null, null);
        if (statusCursor != null) {
            long contactId;
            int presenceStatus;
            try {
                if (!statusCursor.moveToFirst()) {
                    return null;
                }

                contactId = statusCursor.getLong(0);
                presenceStatus = statusCursor.getInt(1);
            } finally {
                statusCursor.close();
            }
            int presenceIconResourceId = ContactsContract.StatusUpdates.getPresenceIconResourceId(presenceStatus);
            Bitmap avatar = null;
            // Only a row id other than -1 is used to fetch photo bytes; otherwise avatar stays
            // null.
            if (contactId != -1) {
                Uri recordUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);
                final byte[] contactImageBytes = Utility.queryBlob(context, recordUri,
                        dataProjection, null, null, null, 0, null);
                if (contactImageBytes != null) {
                    try {
                        avatar = BitmapFactory.decodeByteArray(contactImageBytes, 0,
                                contactImageBytes.length, null);
                    } catch (OutOfMemoryError oome) {
                        String message = oome.getMessage();
                        Elog.error(ContactStatusLoader.class, "Decoding bitmap failed with " + message);
                    }
                }
            }
            Uri lookupUri = ContactsContract.Data.getContactLookupUri(context.getContentResolver(), requestUri);

            return new Result(avatar, presenceIconResourceId, lookupUri);
        }
        return null;
    }

    /**
     * Get Contact result.
     * @param context Activity context
     * @param emailAddress Email address
     * @param displayName Display name
     * @return Result
     */
    public static Result getContactResult(final Context context, final String emailAddress, final String displayName) {
        // Never returns null: a failed lookup becomes an offline result with no lookup URI.
        Result result = queryContact(context, emailAddress);

        if (result == null) {
            result = Result.createDefault();
        }

        if (result.avatar == null) {
            result.avatar = LettersImageUtil.getInstance(context).getLetterBitmap(displayName, emailAddress);
        }

        return result;
    }

    @Override
    public Result loadInBackground() {
        return loadContactStatus();
    }

    public Result loadContactStatus() {
        return getContactResult(getContext(), emailAddress, displayName);
    }

    /**
     * Cancels any running load before forcing a new one, so every start re-queries rather than
     * redelivering an earlier result.
     */
    @Override
    protected void onStartLoading() {
        cancelLoad();
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        stopLoading();
    }
}
