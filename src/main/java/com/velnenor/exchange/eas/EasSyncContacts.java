/*
 * Mirrors one server contacts folder into raw contacts of the account in the Android contacts
 * provider. The parser reads each command in the sync response, builds a raw-contact insert
 * followed by data-row inserts for name, e-mail, phone and company, and queues them; commitChanges
 * applies the queue as one batch. Unlike the calendar collection, no container row is created: raw
 * contacts are found by their source id and account name.
 */
package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.adapter.AbstractSyncAdapter;
import com.velnenor.exchange.adapter.AbstractSyncParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The contacts collection: the contacts of a contacts mailbox, kept as raw contacts of the
 * account in the contacts provider.
 */
public class EasSyncContacts extends EasSyncCollectionTypeBase {
    private static final String ACCOUNT_TYPE = "com.velnenor.exchange";

    public EasSyncContacts(Context context, Account account, Mailbox mailbox) {
        // Nothing is looked up here; the context and mailbox are unused.
        super(account.emailAddress);
    }

    /** Deletes the account's raw contacts. */
    public static void removeAccountContacts(Context context, String emailAddress) {
        try {
            // Removes every raw contact of this account name and type; errors are logged and not
            // rethrown.
            context.getContentResolver().delete(EasSyncTasks.buildSyncAdapterUri(
                    RawContacts.CONTENT_URI, emailAddress, ACCOUNT_TYPE),
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] {emailAddress, ACCOUNT_TYPE});
        } catch (RuntimeException e) {
            Elog.errorWithThrowable(EasSyncContacts.class, "Cannot remove contacts", e);
        }
    }

    @Override
    public int getCollectionType() {
        return 66;
    }

    @Override
    public AbstractSyncParser createParser(Context context, Account account, Mailbox mailbox,
            InputStream stream) throws IOException {
        return new ContactsSyncParser(context, stream, mailbox, account);
    }

    @Override
    public void prepare(Context context) {
    }

    @Override
    public void writeRequest(Context context, Serializer s, double protocolVersion,
            Account account, Mailbox mailbox, boolean isPartRequest, int windowSize) {
        // Passes null where the calendar collection passes "0".
        writeSyncOptions(s, null, protocolVersion, windowSize);
    }

    @Override
    public void processItem(Context context, long mailboxId) {
    }

    /** Parses contact changes into raw contacts with name, e-mail, phone and company rows. */
    static class ContactsSyncParser extends AbstractSyncParser {
        /**
         * Holds the operations of every command in the response, in order, until commitChanges.
         */
        private final ArrayList<AbstractSyncAdapter.Operation> mOps = new ArrayList<>();

        ContactsSyncParser(Context context, InputStream in, Mailbox mailbox, Account account)
                throws IOException {
            super(context, context.getContentResolver(), in, mailbox, account);
        }

        private Uri asSyncAdapter(Uri uri) {
            return EasSyncTasks.buildSyncAdapterUri(uri, account.emailAddress, ACCOUNT_TYPE);
        }

        @Override
        public void parseOptions() throws IOException {
            while (nextTag(22) != END) {
                if (tag == 7 || tag == 8 || tag == 9) {
                    parseCommand(tag);
                } else {
                    skipTag();
                }
            }
        }

        /**
         * Same command rules as the calendar parser: 7 only inserts, 9 only deletes, 8 deletes
         * then inserts.
         */
        private void parseCommand(int command) throws IOException {
            String serverId = null;
            ArrayList<ContentValues> rows = null;
            while (nextTag(command) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    rows = parseContact();
                } else {
                    skipTag();
                }
            }
            if (serverId == null) {
                return;
            }
            // Selects by source id and account name only, not by account type.
            if (command != 7) {
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newDelete(asSyncAdapter(RawContacts.CONTENT_URI))
                        .withSelection(RawContacts.SOURCE_ID + "=? AND "
                                + RawContacts.ACCOUNT_NAME + "=?",
                                new String[] {serverId, account.emailAddress}).build()));
            }
            // A missing contact element stops here, but an empty list still inserts a raw contact
            // with no data rows.
            if (command == 9 || rows == null) {
                return;
            }
            // The position the raw-contact insert will take in mOps; each data row below is queued
            // with Data.RAW_CONTACT_ID and this position. It counts operations queued by earlier
            // commands, e.g. with two already queued it is 2, so it stays meaningful only while
            // mOps is applied whole and not cleared in between.
            int index = mOps.size();
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                    .newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_NAME, account.emailAddress)
                    .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .withValue(RawContacts.SOURCE_ID, serverId).build()));
            for (ContentValues row : rows) {
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newInsert(asSyncAdapter(Data.CONTENT_URI)).withValues(row),
                        Data.RAW_CONTACT_ID, index));
            }
        }

        /**
         * The new row holds only its MIME type, so a size of 1 means no field was set.
         */
        private static ContentValues row(String mimeType) {
            ContentValues cv = new ContentValues();
            cv.put(Data.MIMETYPE, mimeType);
            return cv;
        }

        /**
         * Each e-mail or phone tag becomes its own row, while name and company fields collect into
         * one row each; a repeated name or company tag overwrites the earlier value.
         */
        private ArrayList<ContentValues> parseContact() throws IOException {
            ArrayList<ContentValues> rows = new ArrayList<>();
            ContentValues name = row(StructuredName.CONTENT_ITEM_TYPE);
            ContentValues organization = row(Organization.CONTENT_ITEM_TYPE);
            while (nextTag(29) != END) {
                switch (tag) {
                    case 95:
                        name.put(StructuredName.GIVEN_NAME, getValue());
                        break;
                    case 105:
                        name.put(StructuredName.FAMILY_NAME, getValue());
                        break;
                    case 94:
                        name.put(StructuredName.DISPLAY_NAME, getValue());
                        break;
                    case 91:
                    case 92:
                    // All three e-mail tags are stored with the work type.
                    case 93: {
                        ContentValues email = row(Email.CONTENT_ITEM_TYPE);
                        email.put(Email.ADDRESS, getValue());
                        email.put(Email.TYPE, Email.TYPE_WORK);
                        rows.add(email);
                        break;
                    }
                    case 107:
                    case 103:
                    case 83: {
                        // 107 maps to mobile, 103 to home and 83 to work.
                        int type = tag == 107 ? Phone.TYPE_MOBILE
                                : tag == 103 ? Phone.TYPE_HOME : Phone.TYPE_WORK;
                        ContentValues phone = row(Phone.CONTENT_ITEM_TYPE);
                        phone.put(Phone.NUMBER, getValue());
                        phone.put(Phone.TYPE, type);
                        rows.add(phone);
                        break;
                    }
                    case 89:
                        organization.put(Organization.COMPANY, getValue());
                        break;
                    case 104:
                        organization.put(Organization.TITLE, getValue());
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            // The MIME type counts as one entry, so a name row with only a given name has size 2
            // and is added.
            if (name.size() > 1) {
                rows.add(name);
            }
            if (organization.size() > 1) {
                rows.add(organization);
            }
            return rows;
        }

        @Override
        public void parseAddRequest() throws IOException {
            // Add-request responses are skipped entirely in this collection.
            skipTag();
        }

        @Override
        public void commitChanges() throws RemoteException, OperationApplicationException {
            // Applied as one batch under the contacts authority; if applyOperations throws, the
            // list is kept.
            if (!mOps.isEmpty()) {
                applyOperations(contentResolver, ContactsContract.AUTHORITY, mOps);
                mOps.clear();
            }
        }
    }
}
