/*
 * Looks up an email address in the contact directories linked to one account, off the main thread,
 * and reports the matching contact and its fields to a callback. doInBackground restores the
 * account by id, then findContactUri lists that account's directories through queryDirectoryIds
 * and searches each one for the address until one returns a row. loadContactData then reads that
 * contact's entity rows into a Bundle. The URI and Bundle travel as a two-element array to
 * onPostExecute; a null array, meaning no account, no directory or no match, triggers
 * onLookupFailed instead. buildInsertContactIntent turns such a Bundle into an intent to show or
 * create a local contact.
 */
package com.velnenor.email.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.text.TextUtils;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GalContactLookupTask extends EmailAsyncTask<String, Void, Object[]> {
    /**
     * Cleared by release(), so the task holds no reference to it afterwards.
     */
    private Context context;
    private final long accountId;
    /**
     * May be null, in which case notifyCallback reports nothing.
     */
    private GalLookUpCallback callback;

    public interface GalLookUpCallback {
        void onLookupSucceeded(Uri uri, Bundle contactData);
        void onLookupFailed();
    }

    /**
     * The tracker goes to the superclass.
     */
    public GalContactLookupTask(
            Context context, EmailAsyncTask.Tracker tracker, long accountId,
            GalLookUpCallback callback) {
        super(tracker);
        this.context = context;
        this.accountId = accountId;
        this.callback = callback;
    }

    public void release() {
        cancel(true);
        this.context = null;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        // The array is either null or holds exactly [Uri, Bundle] as built by doInBackground.
        Object[] data = (Object[]) result;
        notifyCallback(data);
    }

    @Override
    protected Object[] doInBackground(String... params) {
        // Any null return from this method reaches notifyCallback as a failure.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return null;
        }

        String accountName = account.emailAddress;
        // Only the first parameter is read, so execute must be given at least one address.
        String mail = params[0];
        Uri contactUri = findContactUri(context, accountName, mail);
        if (contactUri == null) {
            return null;
        }
        Bundle contactData = loadContactData(context, contactUri);

        // The Bundle can be null when the entity query returns no cursor, yet this still counts as
        // success.
        return new Object[]{contactUri, contactData};
    }

    protected void notifyCallback(Object[] result) {
        if (callback != null) {
            if (result != null) {
                // Element order must match the array built in doInBackground.
                Uri contactUri = (Uri) result[0];
                Bundle contactData = (Bundle) result[1];
                callback.onLookupSucceeded(contactUri, contactData);
            } else {
                callback.onLookupFailed();
            }
        }
    }

    private Bundle loadContactData(Context context, Uri contactUri) {
        // The entity directory yields one row per data item of the contact, such as its name, each
        // email and each phone.
        Uri entityUri = Uri.withAppendedPath(contactUri, Contacts.Entity.CONTENT_DIRECTORY);

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    entityUri, LookupQuery.ENTITY_PROJECTION, null, null, null);
            if (c == null) {
                return null;
            }
            Bundle contactData = new Bundle();

            contactData.putParcelable("bundle_gal_contact_uri",
                    contactUri);

            // Columns follow ENTITY_PROJECTION: 0 is the MIME type, 1 the value and 2 the type
            // code.
            while (c.moveToNext()) {
                String mineType = c.getString(0);
                String data = c.getString(1);
                int type = c.getInt(2);
                putContactField(contactData, mineType, data, type);
            }

            return contactData;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Maps one entity row to a fixed Bundle key and silently drops everything else. For example, a
     * Phone row with TYPE_MOBILE is stored under the mobile-phone key. An Email row is kept only
     * if it is TYPE_WORK. When several rows map to the same key, the later row overwrites the
     * earlier one.
     */
    private void putContactField(Bundle contactData, String mineType, String data, int type) {
        String key;
        if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mineType)) {
            switch (type) {
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    key = "bundle_gal_contact_email";
                    break;
                default:
                    return;
            }
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(
                mineType)) {
            switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    key = "bundle_gal_contact_workphone";
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    key = "bundle_gal_contact_homephone";
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    key = "bundle_gal_contact_mobilphone";
                    break;
                default:
                    return;
            }
        } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                .equalsIgnoreCase(mineType)) {
            // For a StructuredName row, DATA1 is the display name, so no type check is needed.
            key = "bundle_gal_contact_name";
        } else {
            return;
        }

        contactData.putString(key, data);
    }

    /**
     * Directories are tried in the order returned, and the first one that yields a lookup key
     * wins. The returned lookup URI keeps the directory parameter, so later queries on it go to
     * that same directory.
     */
    private Uri findContactUri(Context context, String accountName, String mail) {
        if (accountName == null || mail == null) {
            return null;
        }

        // A null here covers both a missing cursor and an empty directory list.
        List<Long> directoryIds = queryDirectoryIds(context, accountName);
        if (directoryIds == null) {
            return null;
        }

        Uri contactUri = null;
        for (long directoryId : directoryIds) {
            // The address becomes the filter path, and the directory query parameter routes the
            // search to that directory instead of local contacts.
            Uri uri = Contacts.CONTENT_FILTER_URI.buildUpon().appendPath(mail)
                    .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                            String.valueOf(directoryId)).build();

            long contactId = -1;
            String lookupKey = null;
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        uri, ContactQuery.CONTACT_PROJECTION, Email.DATA + "=?",
                        new String[]{mail}, null);
                if (c == null) {
                    continue;
                }
                // Stops at the first row whose address matches case-insensitively. If no row
                // matches, the id and key of the last row remain, so any returned row still
                // produces a URI.
                while (c.moveToNext()) {
                    contactId = c.getLong(0);
                    lookupKey = c.getString(1);

                    String contactMail = c.getString(2);
                    if (mail.equalsIgnoreCase(contactMail)) {
                        break;
                    }
                }

                // A null key means the directory returned no rows, so the loop goes on to the next
                // directory.
                if (lookupKey != null) {
                    contactUri = Contacts.getLookupUri(contactId, lookupKey).buildUpon()
                            .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                                    String.valueOf(directoryId)).build();
                    break;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return contactUri;
    }

    private List<Long> queryDirectoryIds(Context context, String accountName) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = null;
        try {
            // Restricts the search to directories registered under a fixed account type plus the
            // given account name.
            c = context.getContentResolver().query(DirectoryListQuery.DIRECTORIES_URI,
                    DirectoryListQuery.DIRECTORY_PROJECTION,
                    ContactsContract.Directory.ACCOUNT_TYPE + "=? AND " +
                            ContactsContract.Directory.ACCOUNT_NAME + "=?",
                    new String[] {
                        "com.velnenor.exchange",
                        accountName
                    }, null);

            if (c == null) {
                return null;
            }

            while (c.moveToNext()) {
                // just add the Directory ids
                long id = c.getLong(0);
                // The local invisible directory is skipped, so only the remaining directories for
                // the account are searched.
                if (id == ContactsContract.Directory.LOCAL_INVISIBLE) {
                    continue;
                }
                ids.add(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // An empty list is turned into null, so the caller has a single check for nothing to
        // search.
        return ids.size() <= 0 ? null : ids;
    }

    static class DirectoryListQuery {
        public static final Uri DIRECTORIES_URI = Uri.withAppendedPath(
                ContactsContract.AUTHORITY_URI, "directories");
        public static final String[] DIRECTORY_PROJECTION = {ContactsContract.Directory._ID};
    }

    static class ContactQuery {
        public static final String[] CONTACT_PROJECTION = {Contacts._ID, Contacts.LOOKUP_KEY,
                Email.DATA};
    }

    static class LookupQuery {
        public static final String[] ENTITY_PROJECTION = {Contacts.Entity.MIMETYPE,
                Contacts.Entity.DATA1, Contacts.Entity.DATA2};
    }

    /**
     * Builds the intent from the keys filled by putContactField. When there is no email, the
     * mailto URI gets an empty address. The phone list is attached even when it is empty.
     */
    public static Intent buildInsertContactIntent(Bundle data) {
        Intent intent;

        String email = data.getString("bundle_gal_contact_email");
        Uri emailUri = Uri.fromParts("mailto", email == null ? "" : email, null);

        // SHOW_OR_CREATE_CONTACT looks up the mailto address in the local contacts before offering
        // to create one.
        intent = new Intent(Intents.SHOW_OR_CREATE_CONTACT, emailUri);

        String name = data.getString("bundle_gal_contact_name");
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }

        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            // The email is always recorded as a work address, matching the only email type that
            // loadContactData keeps.
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, Email.TYPE_WORK);
        }

        ArrayList<ContentValues> phones = new ArrayList<ContentValues>();

        String workPhone = data.getString("bundle_gal_contact_workphone");
        if (!TextUtils.isEmpty(workPhone)) {
            ContentValues workPhoneCv = new ContentValues();
            workPhoneCv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            workPhoneCv.put(Phone.TYPE, Phone.TYPE_WORK);
            workPhoneCv.put(Phone.NUMBER, workPhone);
            phones.add(workPhoneCv);
        }

        String homePhone = data.getString("bundle_gal_contact_homephone");
        if (!TextUtils.isEmpty(homePhone)) {
            ContentValues homePhoneCv = new ContentValues();
            homePhoneCv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            homePhoneCv.put(Phone.TYPE, Phone.TYPE_HOME);
            homePhoneCv.put(Phone.NUMBER, homePhone);
            phones.add(homePhoneCv);
        }

        String mobilePhone = data.getString(
                "bundle_gal_contact_mobilphone");
        if (!TextUtils.isEmpty(mobilePhone)) {
            ContentValues mobilePhoneCv = new ContentValues();
            mobilePhoneCv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            mobilePhoneCv.put(Phone.TYPE, Phone.TYPE_MOBILE);
            mobilePhoneCv.put(Phone.NUMBER, mobilePhone);
            phones.add(mobilePhoneCv);
        }

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, phones);
        // Asks the contacts app to go straight to creating the contact, without asking the user
        // first.
        intent.putExtra(Intents.EXTRA_FORCE_CREATE, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }
}
