package com.sonyericsson.email.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.emailcommon.provider.Account;

/**
 * List adapter of configured OTA accounts that have not completed configuration.
 */
public class OTAUncompletedAccountsListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    /**
     * Creates an adapter object with the given context.
     * @param context Caller's context.
     */
    public OTAUncompletedAccountsListAdapter(Context context) {
        super(context, null, true);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Get the address of the current selected account
     * @return The address or null if there is no account selected
     */
    public String getEmailAddress() {
        String accountAddress = null;
        Cursor cursor = getCursor();
        if (cursor != null) {
            // column 2: emailAddress
            accountAddress = cursor.getString(2);
        }
        return accountAddress;
    }

    /**
     * Get the id of the current selected account
     * @return The account Id or -1 if there is no cursor
     */
    public long getAccountId() {
        long accountId = -1;
        Cursor cursor = getCursor();
        if (cursor != null) {
            // column 0: _id
            accountId = cursor.getLong(0);
        }
        return accountId;
    }

    /**
     * Creates a loader for the accounts without a full email address.
     * @param context Caller's context.
     * @return The loader.
     */
    public static Loader<Cursor> createLoader(Context context) {
        return new AccountsLoader(context);
    }

    @Override
    public int getCount() {
        int count = 0;
        Cursor cur = this.getCursor();
        if (cur != null) {
            count = cur.getCount() + 1;
        } else {
            count = 1;
        }
        return count;
    }

    @Override
    public void bindView(View view, Context context, Cursor cur) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ota_uncomplete_account, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind data to views
        Cursor cur = this.getCursor();
        if (cur != null) {
            if (position < cur.getCount()) {
                cur.moveToPosition(position);
                // column 2: emailAddress
                String mailAddress = cur.getString(2);
                holder.label.setText(mailAddress);
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(
                        R.string.email_strings_pushed_account_configure_list_second_line_txt);
            } else {
                // "Other" account
                holder.label.setText(R.string.email_strings_setup_branded_other_txt);
                holder.description.setVisibility(View.GONE);
            }
        } else {
            // "Other" account
            holder.label.setText(R.string.email_strings_setup_branded_other_txt);
            holder.description.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        return null;
    }


    private static class AccountsLoader extends ThrottlingCursorLoader {
        // Return projections
        final static String[] projection = {
                "_id",
                "displayName",
                "emailAddress",
                };

        // Accounts whose address is not a full email address
        final private static String selection =
                "emailAddress not in (select emailAddress from account where emailAddress like '%@%')";

        /**
         * Default constructor
         * @param context activity's context
         */
        public AccountsLoader(Context context) {
            super(context, Account.CONTENT_URI, projection, selection, null, null);
        }

        @Override
        public Cursor loadInBackground() {
            return super.loadInBackground();
        }
    }

    private static class ViewHolder {
        TextView label;
        TextView description;

        ViewHolder(View rootView) {
            label = (TextView) rootView.findViewById(R.id.label);
            description = (TextView) rootView.findViewById(R.id.discription);
        }
    }
}
