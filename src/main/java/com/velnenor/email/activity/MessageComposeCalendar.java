/*
 * Handles calendar intents from the message view for the account named by the "account_id" extra.
 * onCreate passes the intent to handleIntent, which loads the account and reads the handle-type
 * extra. A forward is built and queued on a worker thread by sendCalendarInvite while the activity
 * finishes at once. A reply or reply-all marks the intent and passes it to initFromIntent, so the
 * inherited compose screen opens prefilled, and its send item runs onSendClicked. A missing or
 * unknown type just closes the activity.
 */
package com.velnenor.email.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velnenor.email.R;
import com.velnenor.email.service.jobs.SendPendingMailsJob;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.security.SmimeUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A MessageCompose class that specializes in handling calendar Intents from the message view.
 * A forwarded invite is sent directly, a reply sets up the UI as if the user has composed it.
 */
public class MessageComposeCalendar extends MessageCompose {

    /**
     * Set in handleIntent before anything else runs; getHandleType, sendCalendarInvite and
     * applyReplyMode all read it.
     */
    private Intent intent;

    /**
     * @return 1 for forward, 2 for reply, 3 for reply all, 0 otherwise
     */
    private int getHandleType() {
        // An unknown string falls through to 0, the same as a missing extra, so handleIntent
        // finishes without doing anything.
        if (intent.hasExtra("com.velnenor.email.intent.extra.HANDLE_TYPE")) {
            String type = intent.getStringExtra("com.velnenor.email.intent.extra.HANDLE_TYPE");
            if ("handle_forward".equals(type)) {
                return 1;
            } else if ("handle_reply".equals(type)) {
                return 2;
            } else if ("handle_replyall".equals(type)) {
                return 3;
            }
        }
        return 0;
    }

    private void sendCalendarInvite() {
        String body = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        EmailContent.Message message = new EmailContent.Message();
        message.flags = 256;
        message.timeStamp = System.currentTimeMillis();
        message.subject = subject;
        message.text = body;
        // If there is no EXTRA_EMAIL array, or no entry passes validation, nothing is saved and no
        // send is scheduled.
        String[] attendees = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (attendees == null) {
            return;
        }
        Set<Address> addresses = new HashSet<>();
        for (String s : attendees) {
            if (s == null) {
                continue;
            }
            // Each entry is either "Name/addr" or a bare address. With two or more parts, the
            // second is the address and the first is the personal name, and any further parts are
            // ignored. With one part, the whole entry is the address. Entries that fail
            // Address.isValid are skipped.
            String[] attendeeDetails = s.split("/");
            Address address;
            if (attendeeDetails.length > 1 && attendeeDetails[1] != null) {
                if (!Address.isValid(attendeeDetails[1])) {
                    continue;
                }
                address = new Address(attendeeDetails[1], attendeeDetails[0]);
            } else {
                if (!Address.isValid(attendeeDetails[0])) {
                    continue;
                }
                address = new Address(attendeeDetails[0]);
            }
            addresses.add(address);
        }
        if (addresses.size() == 0) {
            return;
        }

        message.to = Address.toHeader(addresses.toArray(new Address[addresses.size()]));
        message.from = account.emailAddress;
        // The stream extra is read as a string, not a URI. Its bytes become the attachment
        // content, and the size is that byte count.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            message.attachments = new ArrayList<>();
            EmailContent.Attachment vcard = new EmailContent.Attachment();
            vcard.contentBytes = intent.getStringExtra(Intent.EXTRA_STREAM).getBytes();
            vcard.mimeType = "text/calendar; method=REQUEST";
            vcard.fileName = intent.getStringExtra("com.velnenor.email.intent.extra.ATTACHMENT_NAME");
            vcard.size = vcard.contentBytes.length;
            vcard.flags = 1;
            message.attachments.add(vcard);
        }
        // The message is saved only if findByType returns a mailbox for this account. The send job
        // is scheduled either way.
        Mailbox mailbox = Mailbox.findByType(this, account.id, 4);
        if (mailbox != null) {
            message.mailboxKey = mailbox.id;
            message.accountKey = account.id;
            message.save(this);
        }
        SendPendingMailsJob.schedulePendingSend(this, account.id);
    }

    /**
     * Invalid addresses clear the field error and show a toast. An empty To field shows an error
     * on the field instead. The message is sent and the activity closed only when the S/MIME
     * fragment accepts; otherwise validateSmime has already shown its own toast.
     */
    private void onSendClicked() {
        if (!areAddressesValid()) {
            toView.setError(null);
            Toast.makeText(MessageComposeCalendar.this, getString(R.string.message_compose_error_invalid_email), Toast.LENGTH_SHORT).show();
        }
        else {
            int len = getAddresses(toView).length;
            if (len == 0) {
                toView.setError(getString(R.string.message_compose_error_no_recipients));
            } else {
                if (smimeFragment.validateSmime()) {
                    sendOrSave(true);
                    finish();
                }
            }
        }
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    void handleIntent(Intent intent) {

        this.intent = intent;
        if (!loadAccountFromIntent(this.intent)) {
            finish();
            return;
        }

        switch (getHandleType()) {
            case 0:
                // nothing to handle.
                finish();
                break;
            case 1:
                // Send invite directly.
                Thread t = new Thread() {
                    public void run () {
                        sendCalendarInvite();
                    }
                };
                t.start();

                finish();

                break;
            case 2:
                applyReplyMode(2);
                break;
            case 3:
                applyReplyMode(3);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * The argument is the handle type, 2 for reply or 3 for reply all, and only picks the title.
     * The "calendarEventReply" extra is added before initFromIntent, so initFromIntent sees it on
     * the same intent.
     */
    private void applyReplyMode(int replyAll) {
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull makes a missing action bar fail here with a NullPointerException.
        Objects.requireNonNull(actionBar).setDisplayOptions(10);
        switch (replyAll) {
            case 2:
                actionBar.setTitle(R.string.reply_action);
                break;
            case 3:
                actionBar.setTitle(R.string.reply_all_action);
                break;
            default:
                // do nothing.
        }

        actionBar.setDisplayHomeAsUpEnabled(false);
        intent.putExtra("calendarEventReply", true);

        initFromIntent(intent);
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        handleIntent(getIntent());
    }

    private boolean handleMenuItem(final int id) {
        switch (id) {
            case R.id.send:
                onSendClicked();
                return true;
        }
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Extracts the account info from the intent.
     * @return true if the account was successfully loaded from the intent, false otherwise
     */
    private boolean loadAccountFromIntent(Intent intent) {
        // -1 marks a missing extra. An id with no stored account makes load return null. Either
        // way handleIntent finishes the activity.
        long accountId = intent.getLongExtra("account_id", -1);
        if (accountId == -1) {
            return false;
        }
        account = Account.load(this, accountId);
        return (account != null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The send-certificate item shows only when the account has a certificate alias, S/MIME is
        // enabled and no certificate is already being sent. Priority, save and quick-text are
        // always hidden here.
        if (account != null && !TextUtils.isEmpty(account.getCertificateAlias()) && SmimeUtility.isSmimeEnabled(MessageComposeCalendar.this) && !sendingCertificate) {
            UiUtilities.setMenuItemVisible(menu.findItem(R.id.send_certificate), true);
        } else {
            UiUtilities.setMenuItemVisible(menu.findItem(R.id.send_certificate), false);
        }
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.set_priority), false);
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.save), false);
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.show_quick_text_list_dialog), false);
        return true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so the inherited pause handling sees it as false for this
        // activity.
        saveOnPause = false;
        super.onPause();
    }
}
