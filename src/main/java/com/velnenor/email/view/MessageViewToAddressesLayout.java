/*
 * Shows a message's recipients as one line joined by "; ", with the account's own address shown as
 * a "me" label placed first. A counter such as "+3" reports names cut off when the line is
 * ellipsized to the view's measured width. Callers set the addresses and the account address, then
 * call updateContent, which builds the text, optionally highlights a search query, and recounts.
 * The count is also redone in onSizeChanged because it depends on the width.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.mail.log.Elog;

public class MessageViewToAddressesLayout extends LinearLayout {

    /**
     * Counts above this cap show as ">" followed by 99 instead of "+" and the exact number.
     */
    private static final int MAX_HIDDEN_COUNT = 99;
    private static final String PLUS = "+";
    private static final String MORE_THAN = ">";
    /**
     * Used both to join names and, in getHiddenAddressesCount, to split them back when counting.
     */
    @VisibleForTesting
    static final String TO_ADDRESSES_DELIMITER = "; ";
    private String mAccountEmailAddress;
    private Address[] mToAdresses;

    public MessageViewToAddressesLayout(Context context, AttributeSet attrs, int defStyle,
                                        int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public MessageViewToAddressesLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MessageViewToAddressesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageViewToAddressesLayout(Context context) {
        this(context, null);
    }

    /**
     * Counts fields on each side of the separator; String.split treats the separator as a regex,
     * and "; " has no special characters. Example: full text "Ann; Bob; Cy" gives 3 fields, and
     * ellipsized "Ann; Bo…" gives 2, so 1 is hidden; a partly visible name still counts as shown.
     * Returns 0 when either string is empty, and returns a negative difference after logging it.
     */
    @VisibleForTesting
    static int getHiddenAddressesCount(final String addresses, final String addressesVisibleText,
                                       String separator) {
        int hiddenAddressesCount = 0;
        if (!TextUtils.isEmpty(addresses) && !TextUtils.isEmpty(addressesVisibleText)) {
            String[] split = addresses.split(separator);
            String[] splitVisible = addressesVisibleText.split(separator);
            hiddenAddressesCount = split.length - splitVisible.length;
            if (hiddenAddressesCount < 0) {
                Elog.warnFormatted(MessageViewToAddressesLayout.class,
                        "Negative hidden addresses count: %s %s",
                        addresses, addressesVisibleText);
            }
        }
        return hiddenAddressesCount;
    }

    private void updateHiddenAddressesCount() {
        if (mToAdresses == null) {
            return;
        }

        TextView toAddressesTextView = (TextView) findViewById(R.id.to_addresses);
        CharSequence toAddresses = toAddressesTextView.getText();
        // Ellipsizing at the end to the measured width yields the part that fits; text that fits
        // comes back whole, which gives a count of 0.
        String visibleAddressesEllipsize =
                TextUtils.ellipsize(
                        toAddresses, toAddressesTextView.getPaint(),
                        toAddressesTextView.getMeasuredWidth(),
                        TextUtils.TruncateAt.END)
                        .toString();
        int hiddenAddressesCount = getHiddenAddressesCount(
                toAddresses.toString(), visibleAddressesEllipsize, TO_ADDRESSES_DELIMITER);

        TextView hiddenAddressesTextView = (TextView) findViewById(R.id.hidden_addresses_count);
        // The counter text is only rewritten for a positive count; otherwise it is hidden with
        // INVISIBLE, which keeps its space.
        if (hiddenAddressesCount > 0) {
            String hiddenAddressesCountText;
            if (hiddenAddressesCount > MAX_HIDDEN_COUNT) {
                hiddenAddressesCountText = MORE_THAN;
            } else {
                hiddenAddressesCountText = PLUS;
            }
            // Example: 5 hidden gives "+" followed by 5 formatted through localized_number, and
            // 150 hidden gives ">" followed by 99.
            hiddenAddressesCountText +=
                    getResources().getString(
                            R.string.localized_number,
                            Math.min(MAX_HIDDEN_COUNT, hiddenAddressesCount));
            hiddenAddressesTextView.setText(hiddenAddressesCountText);
        }
        hiddenAddressesTextView.setVisibility(hiddenAddressesCount > 0 ?
                View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * A new width changes how many names fit.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateHiddenAddressesCount();
    }

    public void setAccountEmailAddress(String accountEmailAddress) {
        mAccountEmailAddress = accountEmailAddress;
    }

    public void setToAddresses(Address[] adresses) {
        mToAdresses = adresses;
    }

    /**
     * Does nothing until setToAddresses has supplied an array.
     */
    public void updateContent(final String queryString) {

        if (mToAdresses == null) {
            return;
        }

        TextView toAddresses = (TextView) findViewById(R.id.to_addresses);
        StringBuilder toAddressesVisible = new StringBuilder();

        // An address equal to the account address, ignoring case, puts a "me" label at the front,
        // one per match. Every other address adds its trimmed display name in array order.
        for (Address address: mToAdresses) {
            if (address.getAddress().equalsIgnoreCase(mAccountEmailAddress)) {
                toAddressesVisible.insert(
                        0,
                        getResources().getString(R.string.message_view_me_label) +
                                TO_ADDRESSES_DELIMITER);
            } else {
                // Replace the delimiter inside a name so it is not counted as a separator
                toAddressesVisible
                        .append(address.getDisplayName().trim()
                        .replaceAll(TO_ADDRESSES_DELIMITER, " "))
                        .append(TO_ADDRESSES_DELIMITER);
            }
        }

        // An empty array leaves the builder empty, so both the list and its label are hidden with
        // INVISIBLE.
        boolean noAddressesToShow = toAddressesVisible.length() == 0;
        final int visibility = noAddressesToShow ? View.INVISIBLE : View.VISIBLE;
        toAddresses.setVisibility(visibility);
        findViewById(R.id.to_label).setVisibility(visibility);

        if (!noAddressesToShow) {
            // Drops the trailing delimiter, e.g. "me; Bob; " becomes "me; Bob".
            toAddressesVisible.setLength(
                    toAddressesVisible.length() - TO_ADDRESSES_DELIMITER.length());
            String text = toAddressesVisible.toString();
            if (TextUtils.isEmpty(queryString)) {
                toAddresses.setText(text);
            } else {
                // Query terms are marked in the accent color.
                toAddresses.setText(TextUtilities.highlightTermsInText(text, queryString,
                        UiUtilities.getAccentColor(getContext())));
            }
        } else {
            toAddresses.setText("");
        }
        // Recounts after the text changes, since the width may stay the same.
        updateHiddenAddressesCount();
    }
}
