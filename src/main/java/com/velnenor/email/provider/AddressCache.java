package com.velnenor.email.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.EmailContent;

/**
 * The addresses the user sent mail to, each with a weight that grows with every message; the
 * direct share targets are the heaviest ones.
 */
public class AddressCache {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.BASE_URI + "/addressCache");

    /** How much one message adds to the weight of each of its recipients. */
    public enum WeightOption {
        TO(3), CC(2), BCC(1);

        final int weight;

        WeightOption(int weight) {
            this.weight = weight;
        }
    }

    /** @param addressList a message's packed address list (or header text) */
    public static void addAddresses(Context context, String addressList, WeightOption option) {
        if (TextUtils.isEmpty(addressList)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        for (Address address : Address.unpack(addressList)) {
            String email = address.getAddress();
            String[] args = {email};
            Cursor c = resolver.query(CONTENT_URI, new String[] {"weight"}, "address=?", args,
                    null);
            int weight = -1;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        weight = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
            ContentValues values = new ContentValues();
            if (weight < 0 || !TextUtils.isEmpty(address.getPersonal())) {
                values.put("displayName", address.getPersonal());
            }
            if (weight < 0) {
                values.put("address", email);
                values.put("weight", option.weight);
                resolver.insert(CONTENT_URI, values);
            } else {
                values.put("weight", weight + option.weight);
                resolver.update(CONTENT_URI, values, "address=?", args);
            }
        }
    }

    public static void clear(Context context) {
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }
}
