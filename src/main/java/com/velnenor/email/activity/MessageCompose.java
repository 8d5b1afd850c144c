/*
 * Runs the compose screen. `onCreate` binds the fields and the permissions fragment, then either
 * fills the fields from the launching intent or leaves that to MessageComposeCalendar.
 * `initFromIntent` takes one of three paths: it loads a draft, builds a reply or forward from the
 * source message, or reads share and mailto data; it then adds the S/MIME and attachments
 * fragments. `sendOrSave` copies the fields into the single reused draft object and hands it to
 * one SendOrSaveMessageController, created on the first save. The `saveOnPause` and `isDraft`
 * flags decide whether pausing or going back stores a draft. The fragments call back through the
 * callback methods to learn ids, to request storage permission and to report attachment changes.
 */
package com.velnenor.email.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.email.R;
import com.velnenor.email.richtexteditor.RichEditText2;
import com.velnenor.email.runtimepermissions.MessageComposePermissionsHandler;
import com.velnenor.email.runtimepermissions.PermissionsHandler;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * The compose screen. It hosts the attachments and S/MIME fragments, the rich text editor and the
 * docking scroll view, and fills its fields for a new message, a reply, a reply to all, a forward,
 * a draft being edited, or a share or mailto intent from another app. Saving and sending go
 * through SendOrSaveMessageController.
 */
public class MessageCompose extends ThemedAppCompatActivity implements
        MessageComposeAttachmentsFragment.Callback, MessageComposeSmimeFragment.Callback,
        InsertQuickResponseDialog.Callback, SendOrSaveMessageController.UpdateMessageCallback,
        PermissionsHandler.Callback, View.OnClickListener {

    /**
     * `initFromIntent` compares against these actions; any other action, including the platform
     * share and send-to actions, falls through to `initFromExtras`.
     */
    public static final String ACTION_REPLY = "com.velnenor.email.intent.action.REPLY";
    public static final String ACTION_REPLY_ALL = "com.velnenor.email.intent.action.REPLY_ALL";
    public static final String ACTION_FORWARD = "com.velnenor.email.intent.action.FORWARD";
    public static final String ACTION_EDIT_DRAFT = "com.velnenor.email.intent.action.EDIT_DRAFT";

    /**
     * An absent account or message extra reads as -1.
     */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    /**
     * Put only by `createReplyIntent` and `createReplyAllIntent`.
     */
    public static final String EXTRA_REQUEST_CODE = "request_code";

    /** Mailbox type of the drafts folder. */
    private static final int TYPE_DRAFTS = 3;

    /** How the activity leaves the screen. */
    public enum TransitionType {
        /**
         * EXIT just finishes; EXIT_WITH_SEND also plays the send animation.
         */
        EXIT,
        EXIT_WITH_SEND
    }

    /** Keys of the saved instance state, shared with the attachments fragment. */
    public static final class StateKey {
        public static final String PROCESSED_ATTACHMENTS = "MessageCompose.processedAttachments";
        public static final String PROCESSING_STATE = "MessageCompose.processingState";
        /**
         * Written in `onSaveInstanceState` and read back in `onCreate`, so a recreated screen
         * keeps saving to the same draft.
         */
        static final String DRAFT_ID = "MessageCompose.draftId";
    }

    /**
     * Null until `initFromIntent` resolves it; `sendOrSave` does nothing while it is null.
     */
    protected Account account;
    protected EditText toView;
    protected EditText ccView;
    protected EditText bccView;
    protected EditText subjectView;
    /**
     * `sendOrSave` casts this view to RichEditText2 to read its HTML, so the layout must provide
     * that type.
     */
    protected EditText messageContentView;
    protected MessageComposeSmimeFragment smimeFragment;
    protected MessageComposeAttachmentsFragment attachmentsFragment;

    /** False when leaving the screen must not save a draft (sent, discarded or handled). */
    protected boolean saveOnPause = true;
    /**
     * True once Send certificate is picked: the message goes signed, as its signature carries the
     * own certificate, and the S/MIME boxes are not offered.
     */
    protected boolean sendingCertificate;

    /**
     * One object reused across every save. Its id survives from `loadDraft` or the saved state,
     * and it is the lock that `sendOrSave` writes its fields under.
     */
    private final EmailContent.Message draft = new EmailContent.Message();
    /**
     * Created on the first `sendOrSave` and reused for all later saves and the send.
     */
    private SendOrSaveMessageController sendOrSaveController;
    private MessageComposePermissionsHandler permissionsHandler;
    /**
     * Cancelled in `onDestroy`; it is handed to the attachments fragment through `getTracker`.
     */
    private final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
    private String intentAction;
    /** The original message of a reply or forward, or the draft being edited; -1 for none. */
    private long sourceMessageId = -1;
    /**
     * Set by loading, saving or changing attachments. Once true, `isDraftChanged` is always true,
     * and `getDraftMessage` returns the draft.
     */
    private boolean isDraft;
    private boolean isProcessing;

    // ---- Intents used by other screens and notifications ----

    private static Intent createIntent(Context context, String action, long accountId,
            long messageId) {
        // An explicit intent to this class; the action picks the path in `initFromIntent`.
        Intent intent = new Intent(context, MessageCompose.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        return intent;
    }

    /** Opens the compose screen to reply to, reply to all of or forward the message. */
    public static void startWithAction(Context context, String action, long messageId) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        // A missing message gives -1, and `initFromIntent` then falls back to the default account.
        long accountId = message != null ? message.accountKey : -1;
        context.startActivity(createIntent(context, action, accountId, messageId));
    }

    /** An intent that opens the message, a draft or an unsent one, for editing. */
    public static Intent createComposeIntent(Context context, long messageId, long accountId) {
        // Uses the same edit action as `createEditMessageIntent`, so both open through
        // `loadDraft`.
        return createIntent(context, ACTION_EDIT_DRAFT, accountId, messageId);
    }

    /** An intent that opens a message that failed to send for editing. */
    public static Intent createEditMessageIntent(Context context, long messageId, long accountId) {
        return createIntent(context, ACTION_EDIT_DRAFT, accountId, messageId);
    }

    public static Intent createReplyIntent(Context context, long accountId, long messageId,
            int requestCode) {
        // Chained so that the returned intent carries the request code along with the account and
        // message ids.
        return createIntent(context, ACTION_REPLY, accountId, messageId)
                .putExtra(EXTRA_REQUEST_CODE, requestCode);
    }

    public static Intent createReplyAllIntent(Context context, long accountId, long messageId,
            int requestCode) {
        return createIntent(context, ACTION_REPLY_ALL, accountId, messageId)
                .putExtra(EXTRA_REQUEST_CODE, requestCode);
    }

    // ---- Life cycle ----

    @Override
    public ThemeStyle getThemeStyle() {
        // The screen asks for no theme style of its own.
        return ThemeStyle.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_compose);
        View scroll = findViewById(R.id.message_compose_scrollview);
        toView = (EditText) findViewById(R.id.to_addresses);
        ccView = (EditText) findViewById(R.id.cc_addresses);
        bccView = (EditText) findViewById(R.id.bcc_addresses);
        // The docking container holds a second subject with the same id; the one in the scroll
        // view is the field that is edited.
        subjectView = (EditText) scroll.findViewById(R.id.subject);
        messageContentView = (EditText) scroll.findViewById(R.id.message_content);

        // On first creation the handler fragment is committed with commitNow, so it is findable by
        // tag at once. On recreation the fragment manager has restored it, so it is looked up and
        // the draft id is restored instead.
        if (savedInstanceState == null) {
            permissionsHandler = MessageComposePermissionsHandler.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(permissionsHandler, MessageComposePermissionsHandler.TAG).commitNow();
        } else {
            permissionsHandler = (MessageComposePermissionsHandler) getSupportFragmentManager()
                    .findFragmentByTag(MessageComposePermissionsHandler.TAG);
            // -1 when the screen was recreated before any save.
            draft.id = savedInstanceState.getLong(StateKey.DRAFT_ID, -1);
        }
        // Set here as well as in `initFromIntent`, so the calendar subclass, which skips that
        // method, still reports an action.
        intentAction = getIntent().getAction();
        // MessageComposeCalendar reads its own intent after this onCreate.
        if (!(this instanceof MessageComposeCalendar)) {
            initFromIntent(getIntent());
        } else {
            // The calendar subclass gets the fragments without attachment arguments; it fills its
            // own fields after this.
            addFragments(null);
        }
        // A saved draft, reopened or turned, lists its attachments again once the fragment resumes
        if (getDraftMessageId() != -1 && getPendingPermissionOrigin()
                == MessageComposePermissionsHandler.RequestOrigin.EMPTY) {
            // Only when no other permission request is pending, so a pending add-attachments or
            // open-URIs origin is not overwritten.
            requestPermissions(
                    MessageComposePermissionsHandler.RequestOrigin.RESUME_DRAFT_ATTACHMENTS);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Skipped when `initFromIntent` found no account and is finishing.
        super.onPostCreate(savedInstanceState);
        // The S/MIME check boxes exist once onStart has given the fragments their views
        if (smimeFragment != null && account != null && !isFinishing()) {
            // `isDraft` tells the fragment whether the boxes come from a loaded draft.
            smimeFragment.refreshCheckBoxes(isDraft);
        }
    }

    private void addFragments(Bundle attachmentArgs) {
        // Looked up by tag first, so a recreated activity reuses the restored fragments instead of
        // adding duplicates.
        smimeFragment = (MessageComposeSmimeFragment) getSupportFragmentManager()
                .findFragmentByTag(MessageComposeSmimeFragment.TAG);
        if (smimeFragment == null) {
            smimeFragment = MessageComposeSmimeFragment.add(getSupportFragmentManager());
        }
        // A fragment added by an earlier call may not be committed yet, so the field is kept.
        if (attachmentsFragment == null) {
            attachmentsFragment = (MessageComposeAttachmentsFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessageComposeAttachmentsFragment.fragmentTag);
        }
        if (attachmentsFragment == null) {
            attachmentsFragment = MessageComposeAttachmentsFragment.attachWithBundle(this,
                    attachmentArgs);
        }
        // Policies need an account; the calendar path may reach here before one is set.
        if (account != null) {
            smimeFragment.updatePolicies(account);
        }
    }

    /**
     * Fills the fields from the intent: an action of this app with a message id, or a share,
     * send-to or mailto intent whose extras and data carry addresses, subject, text and streams.
     */
    protected void initFromIntent(Intent intent) {
        intentAction = intent.getAction();
        // The account id from the intent wins; the source message's account is used only when the
        // intent has none.
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        sourceMessageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
        EmailContent.Message source = sourceMessageId != -1
                ? EmailContent.Message.restoreMessageWithId(this, sourceMessageId) : null;
        if (accountId == -1 && source != null) {
            accountId = source.accountKey;
        }
        // An account already set is kept.
        if (account == null) {
            // When neither the intent nor the source gave an id, -1 is passed for the default
            // account to be resolved.
            account = Account.restoreAccountWithId(this,
                    Account.getDefaultAccountId(this, accountId));
        }
        if (account == null) {
            // Nothing can be composed without an account: the welcome screen sets one up.
            saveOnPause = false;
            startActivity(new Intent(this, Welcome.class));
            finish();
            return;
        }
        Bundle attachmentArgs = null;
        // Each action needs its source message. An edit or reply whose message no longer exists
        // falls through to `initFromExtras`, which, without share extras, leaves the fields blank.
        if (source != null && ACTION_EDIT_DRAFT.equals(intentAction)) {
            loadDraft(source);
        } else if (source != null && (ACTION_REPLY.equals(intentAction)
                || ACTION_REPLY_ALL.equals(intentAction) || ACTION_FORWARD.equals(intentAction))) {
            setupReplyOrForward(source);
            if (ACTION_FORWARD.equals(intentAction)) {
                // For a forward, the fragment copies the original's attachments and reads no URIs.
                attachmentArgs = MessageComposeAttachmentsFragment.buildArgsWithFlags(
                        "handleAttachmentsOnForwardMessage", true, "handleAttachmentsFromUris",
                        false);
            }
        } else {
            attachmentArgs = initFromExtras(intent);
        }
        // Runs after the account is set, so `addFragments` can pass the account's policies to the
        // S/MIME fragment.
        addFragments(attachmentArgs);
    }

    private void loadDraft(EmailContent.Message message) {
        // Marks the screen as a draft, so pausing saves again even after the fields are cleared.
        isDraft = true;
        // Later saves carry the loaded message's id and security bits.
        draft.id = message.id;
        draft.security = message.security;
        setText(toView, Address.toDisplayString(message.to));
        setText(ccView, Address.toDisplayString(message.cc));
        setText(bccView, Address.toDisplayString(message.bccList));
        setText(subjectView, message.subject);
        // A message without a body row keeps empty content and no quoted text.
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(this, message.id);
        if (body != null) {
            setText(messageContentView, body.textContent);
            draft.introText = body.introText;
            draft.textReply = body.textReply;
            draft.htmlReply = body.htmlReply;
            draft.sourceKey = body.sourceKey;
            showQuotedText(body.introText, body.textReply, body.htmlReply);
        }
    }

    private void setupReplyOrForward(EmailContent.Message source) {
        // A null subject becomes "". The prefix test ignores case, so "RE: hi" stays as it is and
        // "hi" becomes "Re: hi".
        String subject = source.subject == null ? "" : source.subject;
        String text = EmailContent.Body.loadText(this, source.id);
        // The body row of an HTML mail holds only its HTML
        String html = text == null ? EmailContent.Body.loadHtml(this, source.id) : null;
        if (ACTION_FORWARD.equals(intentAction)) {
            if (!subject.toLowerCase().startsWith("fwd:")) {
                subject = "Fwd: " + subject;
            }
            // The header is formatted from the original subject, date, sender and recipients; Cc
            // is passed as "" when the source had none.
            draft.introText = getString(R.string.message_compose_fwd_header_fmt_, source.subject,
                    DateFormat.getDateTimeInstance().format(new Date(source.timeStamp)),
                    Address.toFriendlyString(source.from), Address.toFriendlyString(source.to),
                    TextUtils.isEmpty(source.cc) ? "" : Address.toFriendlyString(source.cc));
        } else {
            if (!subject.toLowerCase().startsWith("re:")) {
                subject = "Re: " + subject;
            }
            // Replies go to Reply-To when it is set, otherwise to the sender; this list is not
            // filtered against the own address.
            Address[] replyTo = Address.unpack(
                    TextUtils.isEmpty(source.replyTo) ? source.from : source.replyTo);
            // Own address, lowercased, so recipients that differ only in case are dropped too.
            Set<String> own = new LinkedHashSet<>();
            own.add(account.emailAddress.toLowerCase());
            Set<String> to = addressSet(replyTo, null);
            // For example, with From a@x, To me@y and b@z, and Cc b@z and c@w, To becomes "a@x,
            // b@z" and Cc becomes "c@w".
            if (ACTION_REPLY_ALL.equals(intentAction)) {
                to.addAll(addressSet(Address.unpack(source.to), own));
                Set<String> cc = addressSet(Address.unpack(source.cc), own);
                cc.removeAll(to);
                setText(ccView, TextUtils.join(", ", cc));
            }
            setText(toView, TextUtils.join(", ", to));
            draft.introText = getString(R.string.message_compose_reply_header_fmt,
                    Address.toFriendlyString(source.from));
            draft.headers = MessageUtils.getReplyHeaders(this, source);
            // The message type flags of a reply (see MessageUtils.createReplyOrForward)
            draft.flags |= ACTION_REPLY_ALL.equals(intentAction) ? 0x20000 : 1;
        }
        // The quoted parts are kept on the draft, so saving stores them alongside the new text.
        draft.textReply = text;
        draft.htmlReply = html;
        draft.sourceKey = source.id;
        setText(subjectView, subject);
        showQuotedText(draft.introText, text, html);
    }

    /**
     * LinkedHashSet keeps the input order and drops repeated strings; the exclusion test uses the
     * lowercased bare address, while the set keeps the full display form.
     */
    private static Set<String> addressSet(Address[] addresses, Set<String> excluded) {
        Set<String> set = new LinkedHashSet<>();
        for (Address address : addresses) {
            if (excluded == null || !excluded.contains(address.getAddress().toLowerCase())) {
                set.add(address.toString());
            }
        }
        return set;
    }

    /** Reads share, send-to and mailto intents; returns the attachment fragment arguments. */
    private Bundle initFromExtras(Intent intent) {
        Uri data = intent.getData();
        // An opaque mailto URI has no query parser, so the part after '?' is re-parsed on a dummy
        // hierarchical URI. For example, "mailto:a@x?subject=Hi&cc=b@y" gives To "a@x", Cc "b@y"
        // and Subject "Hi".
        if (data != null && "mailto".equals(data.getScheme())) {
            String spec = data.getEncodedSchemeSpecificPart();
            int query = spec.indexOf('?');
            setText(toView, Uri.decode(query >= 0 ? spec.substring(0, query) : spec));
            Uri parsed = Uri.parse("mailto://x/?" + (query >= 0 ? spec.substring(query + 1) : ""));
            appendText(ccView, parsed.getQueryParameter("cc"));
            appendText(bccView, parsed.getQueryParameter("bcc"));
            setText(subjectView, parsed.getQueryParameter("subject"));
            setText(messageContentView, parsed.getQueryParameter("body"));
        }
        // Extras are appended after the mailto data, so addresses from both places are joined with
        // ", ".
        appendText(toView, joinExtra(intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        appendText(ccView, joinExtra(intent.getStringArrayExtra(Intent.EXTRA_CC)));
        appendText(bccView, joinExtra(intent.getStringArrayExtra(Intent.EXTRA_BCC)));
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject extra replaces a mailto subject only when it is present.
        if (subject != null) {
            setText(subjectView, subject);
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            setText(messageContentView, text.toString());
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // SEND_MULTIPLE carries a list of streams; SEND carries one, and the instanceof test skips
        // a missing or non-Uri stream.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Parcelable stream : streams) {
                    uris.add((Uri) stream);
                }
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Null when there are no streams, so the fragment gets no arguments.
        return uris.isEmpty() ? null : MessageComposeAttachmentsFragment.buildArgsWithList(
                "handleAttachmentsFromUris", true, "attachmentsUris", uris);
    }

    private static String joinExtra(String[] values) {
        // A missing array stays null, which `appendText` then skips.
        return values == null ? null : TextUtils.join(", ", values);
    }

    private static void setText(TextView view, String text) {
        // Null shows as an empty field instead of failing.
        view.setText(text == null ? "" : text);
    }

    private static void appendText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        CharSequence current = view.getText();
        // Adds to what is already there, so an earlier source and a later one are joined as "x,
        // y".
        view.setText(TextUtils.isEmpty(current) ? text : current + ", " + text);
    }

    private void showQuotedText(String intro, String text, String html) {
        View bar = findViewById(R.id.quoted_text_bar);
        WebView quoted = (WebView) findViewById(R.id.quoted_text);
        // Shown only when there is quoted text or HTML; an intro on its own is not shown.
        boolean show = !TextUtils.isEmpty(text) || !TextUtils.isEmpty(html);
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
        quoted.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // The intro and text are HTML-escaped and their newlines become `<br>`; the raw HTML
            // is appended only when there is no text. For example, "wrote:\n" with "a<b" renders
            // "wrote:<br>a&lt;b".
            quoted.loadDataWithBaseURL(null, TextUtils.htmlEncode((intro == null ? "" : intro)
                    + (text == null ? "" : text)).replace("\n", "<br>")
                    + (text == null ? html : ""), "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The draft's own id (-1 when never saved) is the fallback if the controller is null or
        // its lookup throws.
        long draftId = draft.id;
        try {
            // The save that onPause started gives a new draft its id when it finishes.
            draftId = sendOrSaveController != null ? sendOrSaveController.getMessageId() : draftId;
        } catch (InterruptedException | ExecutionException e) {
            // the id stays as it was
        }
        outState.putLong(StateKey.DRAFT_ID, draftId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A finishing activity is skipped because send, back and discard clear `saveOnPause` or
        // have saved already; an unchanged new message is not saved.
        if (saveOnPause && !isFinishing() && isDraftChanged()) {
            sendOrSave(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with something typed keeps it as a draft.
        if (saveOnPause && isDraftChanged()) {
            // Saves once here; `saveOnPause` is cleared just after, so the coming `onPause` does
            // not save again.
            sendOrSave(false);
            Toast.makeText(this, R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
        }
        saveOnPause = false;
        finishWithTransition(TransitionType.EXIT);
    }

    @Override
    protected void onDestroy() {
        // Cancels the tracked tasks before the activity is torn down.
        tracker.cancelAll();
        super.onDestroy();
    }

    public void finishWithTransition(TransitionType type) {
        // Cleared before finish, so the `onPause` that follows stores nothing.
        saveOnPause = false;
        finish();
        if (type == TransitionType.EXIT_WITH_SEND) {
            // Only a send gets the custom animation; EXIT uses the default transition.
            overridePendingTransition(R.anim.send_email_fade_in, R.anim.send_email_slide_out);
        }
    }

    /** The attachments fragment hands on the clicks of its rows' delete buttons. */
    @Override
    public void onClick(View view) {
        // Only the delete buttons of attachment rows are handled; other clicks do nothing.
        if (view.getId() == R.id.attachment_delete) {
            attachmentsFragment.onAttachmentDeleted(view);
        }
    }

    // ---- Menu ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_compose_option, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when the account has a certificate alias, S/MIME is on, and the certificate
        // has not been picked yet.
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.send_certificate),
                account != null && !TextUtils.isEmpty(account.getCertificateAlias())
                        && isSmimeEnabled() && !sendingCertificate);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                onSend();
                return true;
            case R.id.save:
                // Saves without leaving; `isDraft` becomes true, so later pauses keep saving.
                sendOrSave(false);
                Toast.makeText(this, R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.add_attachment:
                // Records the origin, which prompts only when permission is missing; if it is held
                // already, the fragment is told directly.
                requestPermissions(MessageComposePermissionsHandler.RequestOrigin.ADD_ATTACHMENTS);
                if (hasStoragePermission()) {
                    // Granted already: the fragment runs the request as on coming back to screen.
                    attachmentsFragment.handleStoragePermissionChange();
                }
                return true;
            case R.id.send_certificate:
                // Once set, the menu item hides and the check boxes are refreshed to the
                // certificate case; nothing in this class clears the flag.
                sendingCertificate = true;
                smimeFragment.refreshCheckBoxes(isDraft);
                invalidateOptionsMenu();
                return true;
            case R.id.show_quick_text_list_dialog:
                InsertQuickResponseDialog.newInstance(null, account)
                        .show(getSupportFragmentManager(), null);
                return true;
            case android.R.id.home:
                // The home button takes the back path, so typed text is saved the same way.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends when every address is valid, there is at least one recipient and S/MIME allows it;
     * otherwise the field shows the error and nothing is sent.
     */
    void onSend() {
        // Order matters: malformed addresses first, then an empty recipient list (the error is
        // shown on To), then the S/MIME check. Only when all three pass is the message sent and
        // the screen closed.
        if (!areAddressesValid()) {
            Toast.makeText(this, R.string.message_compose_error_invalid_email,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (getRecipients().length == 0) {
            toView.setError(getString(R.string.message_compose_error_no_recipients));
            return;
        }
        if (smimeFragment != null && !smimeFragment.validateSmime()) {
            return;
        }
        sendOrSave(true);
        finishWithTransition(TransitionType.EXIT_WITH_SEND);
    }

    // ---- Addresses ----

    protected Address[] getAddresses(TextView view) {
        // Trimmed first, so surrounding blanks do not affect parsing.
        return Address.parse(view.getText().toString().trim());
    }

    /** True when every comma separated entry of the address fields is a valid address. */
    protected boolean areAddressesValid() {
        for (TextView view : new TextView[] { toView, ccView, bccView }) {
            // Splits on commas or semicolons only when an even number of quotes follows, which
            // means outside quoted names. For example, "\"Doe, J\" <j@x>, k@y" gives two entries.
            // Blank entries, such as one after a trailing comma, are skipped.
            for (String entry : view.getText().toString()
                    .split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                if (!entry.trim().isEmpty() && Address.parse(entry.trim()).length == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Address[] getRecipients() {
        // To, Cc and Bcc in that order, with duplicates kept.
        ArrayList<Address> all = new ArrayList<>();
        for (TextView view : new TextView[] { toView, ccView, bccView }) {
            for (Address address : getAddresses(view)) {
                all.add(address);
            }
        }
        return all.toArray(new Address[all.size()]);
    }

    private boolean isDraftChanged() {
        // Any typed character, any attachment, or an earlier draft counts as a change.
        return isDraft || toView.length() + ccView.length() + bccView.length()
                + subjectView.length() + messageContentView.length() > 0
                || (attachmentsFragment != null && attachmentsFragment.hasAttachments());
    }

    // ---- Saving and sending ----

    /** Copies the fields into the draft and saves it, or sends it when send is true. */
    protected void sendOrSave(boolean send) {
        // Nothing is saved or sent without an account.
        if (account == null) {
            return;
        }
        // The fields are written under the draft's lock, the object the controller also holds.
        synchronized (draft) {
            draft.accountKey = account.id;
            draft.from = new Address(account.emailAddress, account.getSenderName()).pack();
            draft.to = Address.pack(getAddresses(toView));
            draft.cc = Address.pack(getAddresses(ccView));
            draft.bccList = Address.pack(getAddresses(bccView));
            draft.subject = subjectView.getText().toString();
            draft.text = messageContentView.getText().toString();
            draft.html = ((RichEditText2) messageContentView).getHtml();
            draft.timeStamp = System.currentTimeMillis();
            draft.mFlagRead = true;
            draft.mFlagLoaded = 1;
            // The list name comes from the To addresses; no To gives null.
            draft.displayName = draft.to == null ? null : Address.toFriendlyString(draft.to);
            draft.flagAttachment = attachmentsFragment != null && attachmentsFragment.hasAttachments();
            if (attachmentsFragment != null) {
                attachmentsFragment.updateMessageFlags(draft);
            }
            // For example, a 250-character text gives a snippet of its first 200 characters.
            draft.snippet = draft.text.length() > 200 ? draft.text.substring(0, 200) : draft.text;
            // Security is recomputed only when the S/MIME fragment has a view; otherwise the value
            // loaded from a draft is kept.
            if (smimeFragment != null && smimeFragment.getView() != null) {
                // Security bits that SmimeOutput reads when sending: 0x2 signed, 0x10 encrypted
                draft.security = (smimeFragment.isSigned() || sendingCertificate ? 0x2 : 0)
                        | (smimeFragment.isEncrypted() ? 0x10 : 0);
            }
        }
        if (sendOrSaveController == null) {
            sendOrSaveController = new SendOrSaveMessageController(this, draft);
            sendOrSaveController.setCallback(this);
        }
        // The same controller handles every save and the final send of this screen.
        sendOrSaveController.sendOrSave(send, attachmentsFragment);
        isDraft = true;
    }

    @Override
    public void onMessageUpdated(boolean fillSendOutbox) {
        // Once the message is in the outbox, leaving the screen stores no further draft.
        if (fillSendOutbox) {
            saveOnPause = false;
        }
    }

    /** The controller saving or sending this message, for waiting on it. */
    SendOrSaveMessageController getSendOrSaveController() {
        return sendOrSaveController;
    }

    // ---- Quick responses ----

    @Override
    public void onQuickResponseSelected(CharSequence text) {
        // Negative selection ends are clamped to 0, and min/max lets a selection made backwards
        // work; an empty selection inserts at the cursor.
        int start = Math.max(messageContentView.getSelectionStart(), 0);
        int end = Math.max(messageContentView.getSelectionEnd(), 0);
        messageContentView.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    // ---- MessageComposeSmimeFragment.Callback ----

    @Override
    public boolean isSmimeEnabled() {
        return SmimeUtility.isSmimeEnabled(this);
    }

    @Override
    public boolean isSmimeDisabled() {
        // S/MIME is off for the fragment with no account, after the certificate is picked, or when
        // it is disabled in settings.
        return account == null || sendingCertificate || !isSmimeEnabled();
    }

    @Override
    public boolean isEncryptAllowed() {
        // Encryption is refused once the certificate is being sent.
        return !sendingCertificate;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public EmailContent.Message getDraftMessage() {
        // Null until a draft was loaded, saved or given attachments.
        return isDraft ? draft : null;
    }

    // ---- MessageComposeAttachmentsFragment.Callback ----

    @Override
    public long getDraftMessageId() {
        // -1 until the draft has been saved.
        return draft.isSaved() ? draft.id : -1;
    }

    @Override
    public long getMessageId() {
        // The message that a reply, forward or draft edit came from; -1 for a new message.
        return sourceMessageId;
    }

    @Override
    public long getDefaultAttachmentLimit() {
        // No size limit applies, for default or Exchange accounts alike.
        return Integer.MAX_VALUE;
    }

    @Override
    public long getExchangeAttachmentLimit() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void setAttachmentsShown(boolean shown) {
        attachmentsFragment.setAttachmentsVisible(shown);
    }

    @Override
    public boolean hasUnloadedAttachments() {
        return false;
    }

    @Override
    public ViewGroup getImageAttachmentsContainer() {
        return (ViewGroup) findViewById(R.id.compose_image_attachments);
    }

    @Override
    public MessageComposePermissionsHandler.RequestOrigin getPendingPermissionOrigin() {
        // EMPTY when the handler fragment is missing.
        return permissionsHandler == null ? MessageComposePermissionsHandler.RequestOrigin.EMPTY
                : permissionsHandler.mRequestOrigin;
    }

    @Override
    public void resetPermissionState() {
        clearPendingState();
    }

    @Override
    public void clearPendingState() {
        // EMPTY means no permission flow is waiting.
        if (permissionsHandler != null) {
            permissionsHandler.mRequestOrigin = MessageComposePermissionsHandler.RequestOrigin.EMPTY;
        }
    }

    @Override
    public void onAttachmentAdded() {
        isDraft = true;
    }

    @Override
    public void requestPermissions(MessageComposePermissionsHandler.RequestOrigin requestOrigin) {
        // Without the handler fragment, no request is recorded or made.
        if (permissionsHandler == null) {
            return;
        }
        // The origin is recorded even when permission is already held, so the fragment can act on
        // it. An EMPTY origin only clears the pending state.
        permissionsHandler.mRequestOrigin = requestOrigin;
        if (requestOrigin != MessageComposePermissionsHandler.RequestOrigin.EMPTY
                && !hasStoragePermission()) {
            permissionsHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsDenied(Integer[] deniedRequestCodes) {
        // A denial drops the pending origin, so no deferred attachment work runs.
        clearPendingState();
    }

    @Override
    public void addAttachmentUri(Uri uri) {
        // Other apps' content stays readable for the draft while it is open.
        isDraft = true;
    }

    @Override
    public void onUrisPicked(ArrayList<Uri> uris) {
        // Storage permission was never asked: ask now, the fragment adds the URIs when granted.
        requestPermissions(MessageComposePermissionsHandler.RequestOrigin.OPEN_ATTACHMENTS_FROM_URIS);
    }

    @Override
    public boolean isProcessing() {
        return isProcessing;
    }

    @Override
    public boolean hasStoragePermission() {
        // Only read access to external storage is checked.
        return PermissionsHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public String getIntentAction() {
        return intentAction;
    }

    @Override
    public EmailAsyncTask.Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onAttachmentsChanged() {
        // Any attachment change counts as a draft change, so pausing saves it.
        isDraft = true;
    }
}
