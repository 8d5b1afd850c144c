/*
 * Builds the rows of the branded account chooser. The constructor gathers the single preconfigured
 * account, if there is one, followed by the branded accounts into parallel arrays of addresses,
 * labels and logos. Two fixed rows follow them: position accountCount is "Exchange" and
 * accountCount + 1 is "Other". getItemId returns the position, so callers can compare ids directly
 * against these slots.
 */
package com.sonyericsson.email.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;
import com.velnenor.email.R;

import java.util.ArrayList;
import java.util.List;

public class BrandedAccountsListAdapter extends BaseAdapter {

    private Context context;
    private String[] accountNames;
    private String[] accountLabels;
    private Bitmap[] icons;
    private int accountCount = 0;
    private LayoutInflater inflater;

    public BrandedAccountsListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        loadAccounts();
    }

    private void loadAccounts() {
        Customization customization = Customization.getInstance(context);
        AccountData[] availableAccounts = customization.getBrandedAccounts(context);
        AccountData singleAccount = customization.getSingleAccount(context);
        // singleCount shifts every branded account down by one so that the single account keeps
        // index 0.
        int singleCount = singleAccount != null ? 1 : 0;
        List<AccountData> allAccounts = new ArrayList<AccountData>();

        int i;
        // First, the single account
        if (singleCount > 0) {
            allAccounts.add(0, singleAccount);
        }

        // Next, copy all the chooser accounts
        if (availableAccounts != null) {
            int j = 0;
            for (i = 0; i < availableAccounts.length; i++) {
                // j + singleCount always equals the current list size, so each add appends; with a
                // single account and two branded ones, the branded ones land at 1 and 2.
                allAccounts.add(j + singleCount, availableAccounts[i]);
                j++;
            }
        }

        accountCount = allAccounts.size();
        accountNames = new String[accountCount];
        accountLabels = new String[accountCount];
        icons = new Bitmap[accountCount];

        // The three arrays share index i, so the address, label and icon of one row stay aligned.
        for (i = 0; i < accountCount; i++) {
            accountNames[i] =  allAccounts.get(i).getEmailAddress();
            accountLabels[i] =  allAccounts.get(i).getNotes();
            // With no logo asset the icon stays null, and getView then shows the row without an
            // icon.
            if (allAccounts.get(i).getLogoAsset() != null) {
                icons[i] = allAccounts.get(i).getLogo(context);
            }
        }
    }

    public String getAccountAddress(int position) {
        // Positions at or past accountCount are the fixed "Exchange" and "Other" rows, which have
        // no address.
        if (position >= accountCount) return null;
        // Prepends "@" to the stored value; for example, an entry of "example.com" yields
        // "@example.com".
        return accountNames != null ? "@" + accountNames[position] : null;
    }

    @Override
    public int getCount() {
        // For example, 3 accounts give 5 rows, with "Exchange" at 3 and "Other" at 4.
        return accountCount + 2; // "Exchange" + "Other"
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView itemView;

        if (convertView == null) {
            itemView = (TextView) inflater.inflate(R.layout.branded_account, parent, false);
        } else {
            itemView = (TextView) convertView;
        }

        // The view may be recycled, so it is hidden first, and each branch below sets its icon,
        // text and visibility afresh.
        itemView.setVisibility(View.GONE);

        if (position == accountCount + 1) {
            // Clears any icon left over from a recycled account or "Exchange" row.
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            itemView.setText(R.string.email_strings_setup_branded_other_txt);
            itemView.setVisibility(View.VISIBLE);
        } else if (position == accountCount) {
            itemView.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_exchange_selected, context.getTheme()),
                    null, null, null);
            itemView.setText(R.string.account_setup_account_type_exchange_action);
            itemView.setVisibility(View.VISIBLE);
        } else {
            // Here position is below accountCount, so it indexes the account arrays.
            Bitmap bitmapIcon = icons[position];
            BitmapDrawable drawableIcon = null;
            if (bitmapIcon != null) {
                drawableIcon = new BitmapDrawable(context.getResources(), bitmapIcon);
            }
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, null, null, null);
            itemView.setVisibility(View.VISIBLE);
            itemView.setText(accountLabels[position]);
        }
        return itemView;
    }
}
