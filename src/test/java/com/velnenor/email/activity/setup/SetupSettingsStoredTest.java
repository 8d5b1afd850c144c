package com.velnenor.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SyncSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * A setting changed on a settings screen is written to the provider and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupSettingsStoredTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Account saveAccount() throws Exception {
        Account account = new Account();
        account.emailAddress = "ann@example.com";
        account.displayName = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap://ann:secret@mail.example.com:143");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "mail.example.com", 25, 0);
        account.save(context);
        // As the last setup step does: the account gets its notification channel
        ChannelManager channels = ChannelManager.getInstance(context);
        channels.accountCreated(account.id);
        for (int i = 0; i < 300 && channels.getChannel(account.id, -1) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(channels.getChannel(account.id, -1));
        return account;
    }

    /** The folder's days to sync, chosen in MailboxSettings, is stored on the mailbox row. */
    @Test
    public void mailboxSyncWindowIsStored() throws Exception {
        Account account = saveAccount();
        Mailbox box = new Mailbox();
        box.accountKey = account.id;
        box.type = 0;
        box.displayName = "INBOX";
        box.serverId = "INBOX";
        box.syncLookback = 1;
        box.save(context);

        MailboxSettings activity = Robolectric.buildActivity(MailboxSettings.class,
                new Intent(context, MailboxSettings.class).putExtra("MAILBOX_ID", box.id))
                .setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference window = (ListPreference) fragment.findPreference("sync_window");
        assertEquals("1", window.getValue());

        window.callChangeListener("4");

        assertEquals(4, Mailbox.restoreMailboxWithId(context, box.id).syncLookback);
        assertEquals("4", window.getValue());
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Fragment page(ActivityController<AccountSettings> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The account's settings page stores a new signature when another page (check frequency)
     * opens, and that page stores the check frequency in the sync schedule; both read back.
     */
    @Test
    public void signatureAndCheckFrequencyAreStored() throws Exception {
        Account account = saveAccount();
        ActivityController<AccountSettings> controller = Robolectric.buildActivity(
                AccountSettings.class, AccountSettings.createAccountSettingsIntent(context,
                        account.id, account.displayName)).setup();
        idle();
        AccountSettingsFragment settings = (AccountSettingsFragment) page(controller);
        EditTextSwitchPreference signature =
                (EditTextSwitchPreference) settings.findPreference("account_signature");
        signature.setText("Regards, Ann");
        signature.callChangeListener("Regards, Ann");
        String title = String.valueOf(controller.get().getSupportActionBar().getTitle());
        settings.findPreference("account_check_frequency_eas").performClick();
        idle();
        assertEquals("Regards, Ann", Account.restoreAccountWithId(context, account.id)
                .getSignature());

        AccountCheckFrequencyFragment frequency = (AccountCheckFrequencyFragment) page(controller);
        ListPreference offPeak = (ListPreference) frequency.findPreference("off_peak_time_frequency");
        String value = offPeak.getEntryValues()[offPeak.getEntryValues().length - 1].toString();
        offPeak.callChangeListener(value);
        controller.pause().stop();
        idle();
        try (Cursor c = context.getContentResolver().query(SyncSchedule.syncScheduleUri,
                new String[] {"offsyncinterval"}, "accountId=?",
                new String[] {String.valueOf(account.id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Integer.parseInt(value), c.getInt(0));
        }
        controller.start().resume();
        idle();
        assertEquals(value, ((ListPreference) ((PreferenceFragmentCompat) page(controller))
                .findPreference("off_peak_time_frequency")).getValue());
        // Back gives the account's page its own title again
        controller.get().onBackPressed();
        idle();
        assertEquals(title, String.valueOf(controller.get().getSupportActionBar().getTitle()));
    }

    /** An account with no schedule of its own shows its own check frequency, not another's. */
    @Test
    public void checkFrequencyOfAnAccountWithoutAScheduleIsItsOwn() throws Exception {
        Account other = new Account();
        other.emailAddress = "bob@example.com";
        other.save(context);
        Account account = saveAccount();
        ContentValues schedule = new ContentValues();
        schedule.put("accountId", other.id);
        schedule.put("mailboxKey", -1L);
        schedule.put("offsyncinterval", 60);
        long scheduleId = 0;
        while (scheduleId < account.id) {
            scheduleId = ContentUris.parseId(context.getContentResolver()
                    .insert(SyncSchedule.syncScheduleUri, schedule));
        }
        ActivityController<AccountSettings> controller = Robolectric.buildActivity(
                AccountSettings.class, AccountSettings.createAccountSettingsIntent(context,
                        account.id, account.displayName)).setup();
        idle();
        ((AccountSettingsFragment) page(controller))
                .findPreference("account_check_frequency_eas").performClick();
        idle();
        assertEquals(String.valueOf(account.syncInterval), ((ListPreference)
                ((PreferenceFragmentCompat) page(controller))
                        .findPreference("off_peak_time_frequency")).getValue());
    }

    /** Taps the row that shows the text, as laid out on a tall screen. */
    private static void tap(AccountSettings activity, String text) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** "Download messages" offers its choices; the one picked is its summary after reopening. */
    @Test
    public void downloadMessagesChoiceIsKept() throws Exception {
        Account account = saveAccount();
        Intent intent = AccountSettings.createAccountSettingsIntent(context, account.id,
                account.displayName);
        ActivityController<AccountSettings> controller =
                Robolectric.buildActivity(AccountSettings.class, intent).setup();
        idle();
        tap(controller.get(), "Download messages");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1);
        idle();
        controller.pause().stop().destroy();
        idle();
        controller = Robolectric.buildActivity(AccountSettings.class, intent).setup();
        idle();
        assertEquals(choices.getAdapter().getItem(1).toString(), ((PreferenceFragmentCompat)
                page(controller)).findPreference("account_pre_download_email").getSummary()
                .toString());
    }

    /** General settings open on a fresh install, the notification action at its default. */
    @Test
    public void generalSettingsOpenOnAFreshInstall() throws Exception {
        ActivityController<AccountSettings> controller = Robolectric.buildActivity(
                AccountSettings.class, new Intent(context, AccountSettings.class)).setup();
        idle();
        ListPreference action = (ListPreference) ((PreferenceFragmentCompat) page(controller))
                .findPreference("default_notification_action");
        assertEquals("Delete", action.getSummary().toString());
    }

    /** The notification switch of the account's notification page is stored in its flags. */
    @Test
    public void notificationSwitchIsStored() throws Exception {
        Account account = saveAccount();
        ActivityController<AccountSettings> controller = Robolectric.buildActivity(
                AccountSettings.class, AccountSettings.createAccountSettingsIntent(context,
                        account.id, account.displayName)).setup();
        idle();
        controller.get().onNotifyRequested(account.id);
        idle();
        PreferenceFragmentCompat notifications = (PreferenceFragmentCompat) page(controller);
        SwitchPreferenceCompat statusBar = (SwitchPreferenceCompat) notifications
                .findPreference("account_statusbar_notifications");
        boolean on = statusBar.isChecked();
        statusBar.setChecked(!on);
        statusBar.callChangeListener(!on);
        controller.pause();
        idle();
        assertEquals(!on, (Account.restoreAccountWithId(context, account.id).flags & 1) != 0);
    }
}
