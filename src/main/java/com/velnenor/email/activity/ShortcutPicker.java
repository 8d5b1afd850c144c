package com.velnenor.email.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Lets the user pick an account or folder and returns a shortcut for it to the caller.
 */
public class ShortcutPicker extends ThemedAppCompatActivity
        implements ShortcutPickerFragment.PickerCallback {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Check the intent action first
        if (!Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            finish();
            return;
        }

        setContentView(R.layout.account_shortcut_picker);
        final View title = findViewById(R.id.title);
        title.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        if (getSupportFragmentManager().findFragmentById(R.id.shortcut_list) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.shortcut_list,
                    new ShortcutPickerFragment.AccountShortcutPickerFragment()).commit();
        }
    }

    /**
     * Create a shortcut for this account or folder
     * @param account The account for which to create a shortcut
     * @param mailboxId The mailboxId to which to shortcut.
     * @param name The VISIBLE name to give to the shortcut
     */
    private void createShortcut(Account account, long mailboxId, String name) {
        // Create the shortcut intent
        Intent intent;
        // This one account id gets a full mailbox intent. Every other account is addressed by its
        // email address.
        if (account.id == Account.ACCOUNT_ID_COMBINED_VIEW) {
            // Smart mailbox
            intent = Welcome.createMailboxIntentFull(this,
                    account.id, mailboxId, -1L, true);
        } else {
            // Individual account
            intent = Welcome.createMailboxIntentForAddress(this, account.emailAddress,
                    mailboxId);
        }
        // Create the shortcut intent and return it to the caller
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The shortcut clears activities above the target when it is launched.
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.mipmap.email);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // The result is set here, and onAccountSelected finishes the activity right after.
        setResult(RESULT_OK, result);
    }

    @Override
    public Integer getFolderRowStyle(Account account) {
        return Account.isVirtualAccount(account.id) ? 0 : 1;
    }

    @Override
    public void onAccountSelected(Account account, long mailboxId) {
        String name;
        String ac;
        int type = -1;
        // type stays -1 for a non-positive mailboxId. Since -1 is not 0, virtual accounts still
        // take the folder-name branch.
        if (mailboxId > 0L) {
            type = Mailbox.getMailboxType(this, mailboxId);
        }

        if (Account.isVirtualAccount(account.id) && type != 0) {
            // Display "Combined View - Inbox/Outbox/etc."
            String folder = Mailbox.getMailboxName(ShortcutPicker.this, mailboxId);
            FolderProperties fp = FolderProperties.getInstance();
            ac = fp.getDisplayName(this, type, mailboxId, folder);
        } else {
            ac = account.getDisplayName();
        }
        name = ac;
        createShortcut(account, mailboxId, name);
        finish();
    }

    @Override
    public void onPickerDone(boolean newUseSmartMailboxes, boolean newUseUnifiedInbox) {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.DIALOG;
    }

    @Override
    public void showAccountList() {
        findViewById(R.id.shortcut_progressbar).setVisibility(View.GONE);
        findViewById(R.id.shortcut_list).setVisibility(View.VISIBLE);
    }
}
