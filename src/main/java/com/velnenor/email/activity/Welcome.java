package com.velnenor.email.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.email.R;
import com.velnenor.email.activity.setup.AccountWelcomeSplashScreen;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * The launcher activity. It shows nothing itself: with no account it starts the account setup,
 * otherwise it opens EmailActivity on the account, mailbox and message that its intent names.
 * Ids that no longer exist fall back to the default account and its inbox.
 */
public class Welcome extends Activity {

    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_MAILBOX_ID = "MAILBOX_ID";
    private static final String EXTRA_MESSAGE_ID = "MESSAGE_ID";
    /** Shortcuts name the account by its address, which survives a backup and restore. */
    private static final String EXTRA_ACCOUNT_ADDRESS = "ACCOUNT_ADDRESS";
    private static final String EXTRA_RETURN_TO_COMPOSE = "return_to_message_compose";

    public static void startWelcome(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, Welcome.class));
    }

    public static void startWelcomeForAccount(Activity fromActivity, long accountId) {
        fromActivity.startActivity(createMailboxIntentFull(fromActivity, accountId, -1L, -1L,
                false));
    }

    /** Opens the account on top of a cleared task, as the end of an account setup. */
    public static void openAccount(Activity fromActivity, long accountId) {
        fromActivity.startActivity(createMailboxIntentFull(fromActivity, accountId, -1L, -1L,
                true));
    }

    /**
     * @param newTask true when the intent is started from outside the app (a shortcut), so it
     *        opens in its own task above nothing else of the app.
     */
    public static Intent createMailboxIntentFull(Context context, long accountId, long mailboxId,
            long messageId, boolean newTask) {
        Intent intent = new Intent(context, Welcome.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        if (newTask) {
            // A launcher shortcut's intent must carry an action.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    public static Intent createMailboxIntent(Context context, long mailboxId) {
        return createMailboxIntentFull(context, -1L, mailboxId, -1L, true);
    }

    public static Intent createMailboxIntentForAddress(Context context, String emailAddress,
            long mailboxId) {
        Intent intent = createMailboxIntentFull(context, -1L, mailboxId, -1L, true);
        intent.putExtra(EXTRA_ACCOUNT_ADDRESS, emailAddress);
        // A shortcut intent is kept by the launcher, so its data must tell shortcuts apart.
        intent.setData(Uri.parse("content://" + R.class.getPackage().getName() + "/mailbox/"
                + mailboxId));
        return intent;
    }

    public static Intent createMailboxIntentWithMessage(Context context, long accountId,
            long mailboxId) {
        return createMailboxIntentFull(context, accountId, mailboxId, -1L, true);
    }

    /** For callers that have no context at hand (notifications, error actions). */
    public static Intent createOpenMailboxIntent(long accountId, String emailAddress,
            long mailboxId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(R.class.getPackage().getName(),
                Welcome.class.getName()));
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_ACCOUNT_ADDRESS, emailAddress);
        intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L);
        long mailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1L);
        long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L);

        Mailbox mailbox = mailboxId != -1L ? Mailbox.restoreMailboxWithId(this, mailboxId) : null;
        if (accountId == -1L && mailbox != null) {
            accountId = mailbox.accountKey;
        }
        String address = intent.getStringExtra(EXTRA_ACCOUNT_ADDRESS);
        if (!Account.isVirtualAccount(accountId) && address != null
                && Account.restoreAccountWithId(this, accountId) == null) {
            Account account = Account.restoreAccountWithAddress(this, address);
            accountId = account != null ? account.id : -1L;
        }
        long validId = Account.getValidAccountId(this, accountId);
        if (validId == -1L) {
            AccountWelcomeSplashScreen.launch(this, false);
            finish();
            return;
        }
        if (intent.getBooleanExtra(EXTRA_RETURN_TO_COMPOSE, false)) {
            // The setup was started from the compose screen: go back to composing.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .setPackage(getPackageName()));
            finish();
            return;
        }
        // The mailbox and message only count when they belong to the account that is opened.
        if (validId != accountId || mailbox == null
                || (!Account.isVirtualAccount(validId) && mailbox.accountKey != validId)) {
            mailboxId = Account.isVirtualAccount(validId) ? mailboxId
                    : Mailbox.findMailboxOfType(this, validId, 0); // 0: inbox
            messageId = -1L;
        }
        startActivity(EmailActivity.createViewIntent(this, validId, mailboxId, messageId));
        finish();
    }
}
