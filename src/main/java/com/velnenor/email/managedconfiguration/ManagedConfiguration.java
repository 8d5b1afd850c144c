/*
 * Reads the app's managed restrictions (from the RestrictionsManager, or from the built-in bundle
 * when overrideRestrictions is set) and parses them into ManagedAccountRestrictions. The parsed
 * values are used in one of two ways: to build a new Exchange account and pass it to the setup
 * flow, or to push changes onto an account that already exists. The last restrictions acted on are
 * stored as JSON in ManagedAccountPreferences, and that stored copy is the baseline for every
 * later comparison. When the receiver gets a change, it compares current against stored and then
 * either notifies for setup or updates the account in place. Account-level settings are
 * overwritten only while they still equal the previous restriction value.
 */
package com.velnenor.email.managedconfiguration;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.activity.setup.AccountSetupExchange;
import com.velnenor.email.activity.setup.SetupData;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class that is responsible for managed configuration.
 * It starts the setup flow for an Exchange account with managed restrictions,
 * and updates an existing account accordingly when the restrictions change.
 */
public class ManagedConfiguration {

    /** When set, the built-in restrictions below are used instead of the application's. */
    private static boolean overrideRestrictions;
    /** Built-in restrictions used when {@link #overrideRestrictions} is set. */
    private static Bundle defaultRestrictions = new Bundle();
    static {
        // Only read when overrideRestrictions is true; getRestrictions then returns this same
        // static instance, so any caller that modifies the returned bundle changes these defaults
        // for later calls.
        defaultRestrictions.putString("exchange_host", "exchange.example");
        defaultRestrictions.putBoolean("exchange_trust_all_certificates", false);
        defaultRestrictions.putBoolean("exchange_ssl_required", true);
        defaultRestrictions.putString("exchange_email_address", "user@exchange.example");
        defaultRestrictions.putString("exchange_display_name", "Email 55");
        defaultRestrictions.putString("exchange_username", "user@exchange.example");
        defaultRestrictions.putBoolean("exchange_prompt_password", false);
        defaultRestrictions.putString("exchange_password", "PASSWORD_PLACEHOLDER");
        defaultRestrictions.putString("exchange_default_sync_window", "6");
        defaultRestrictions.putString("exchange_default_sync_schedule", "-1");
        defaultRestrictions.putString("exchange_default_signature", "My signature");
        defaultRestrictions.putBoolean("exchange_sync_email", true);
        defaultRestrictions.putBoolean("exchange_sync_contacts", false);
        defaultRestrictions.putBoolean("exchange_sync_calendar", false);
        defaultRestrictions.putString("exchange_login_certificate_alias", null);
        defaultRestrictions.putString("exchange_domain", "");
        defaultRestrictions.putString("exchange_device_id", "Device987654321");
    }

    /**
     * A copy-on-write set, so add and remove may be called from any thread, and adding the same
     * listener twice leaves a single entry.
     */
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Creates a pending intent for getting setup flow started.
     * Should only be used if restrictions exists in the bundle.
     * @param context an instance of {@link Context}.
     * @return the pending intent
     */
    public static PendingIntent createSetupPendingIntent(final Context context) {
        // FLAG_UPDATE_CURRENT together with a fixed request code means repeated calls resolve to
        // the same pending intent rather than creating new ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        Intent intent = new Intent(context, StartAccountSetupActivity.class);
        return PendingIntent.getActivity(
                context, -1879048192, intent, flags);
    }

    /**
     * Starts from the default account data and overrides it with restriction values. The
     * restricted username becomes both the incoming and outgoing login, and the host and domain
     * are applied to both directions, because both talk to the same Exchange server.
     */
    private static Account buildAccount(Context context, ManagedAccountRestrictions accountRestrictions) {

        String accountAddress = accountRestrictions.getUsername();
        AccountData accountData = AccountProvider.getDefaultAccountData(context);
        accountData.setIncomingDomain(accountRestrictions.getDomain());
        accountData.setOutgoingDomain(accountRestrictions.getDomain());
        accountData.setEmailAddress(accountRestrictions.getEmailAddress());
        accountData.setSyncInterval(accountRestrictions.getDefaultSyncSchedule());
        accountData.setUsername(accountAddress);
        accountData.setOutgoingUsername(accountAddress);
        accountData.setServerHost(accountRestrictions.getHost());
        accountData.setOutgoingHost(accountRestrictions.getHost());

        // In prompt mode the password is left as the default data has it, so the user supplies it
        // during the setup flow.
        if (!accountRestrictions.isPromptPassword()) {
            accountData.setPassword(accountRestrictions.getPassword());
            accountData.setOutgoingPassword(accountRestrictions.getPassword());
        }

        String protocol = Protocol.getEasProtocol(context);
        // The port depends on the SSL requirement and the EAS protocol; the same value is used for
        // incoming and outgoing.
        int defaultPort = AccountSettingsUtils.getDefaultPort(context, accountRestrictions.isSslRequired(),
                protocol);

        accountData.setIncomingPort(defaultPort);
        accountData.setOutgoingPort(defaultPort);
        accountData.setProtocol("eas");
        // The security type is set only when SSL is required; otherwise whatever the default
        // account data holds is kept.
        if (accountRestrictions.isSslRequired()) {
            accountData.setSecurityType("ssl");
            accountData.setOutgoingSecurityType("ssl");
        }
        accountData.setManaged(true);
        Account account = accountData.toAccount(context, true);
        account.ringtoneUri = AccountUtilities.getDefaultRingtoneUri(context);
        account.displayName = accountRestrictions.getDisplayName();
        account.privateKeyAlias = accountRestrictions.getLoginCertificateAlias();
        account.setSyncLookback(accountRestrictions.getDefaultSyncWindow());
        account.setSignature(accountRestrictions.getDefaultSignature());
        // Flags come from the receiving host auth and are copied to the sending one, so both end
        // up identical; bit 8 is only ever added here, never cleared. Example: receive flags 1
        // with trust-all set gives 9 on both.
        int flags = account.hostAuthRecv.mFlags;
        // Flag 8 marks the host auth as trusting all certificates
        if (accountRestrictions.isTrustAllCertificates()) {
            flags |= 8;
        }
        account.hostAuthRecv.mFlags = flags;
        account.hostAuthSend.mFlags = flags;
        return account;
    }

    /**
     * Verifies if there are managed restrictions and launches the setup flow for a managed
     * account.
     * @param specialResolverActivity the activity starting the setup flow.
     * @throws IllegalStateException if there's no restrictions to start the setup flow
     */
    public static void startSetup(Activity specialResolverActivity) {

        // The override skips both the configured and the badged checks, so setup can run on the
        // built-in restrictions alone.
        if (!overrideRestrictions) {
            if (!isConfigured(specialResolverActivity)) {
                throw new IllegalStateException("Restrictions are not added, but trying to start "
                        + "managed setup flow.");
            }
            if (!Utility.isBadged(specialResolverActivity)) {
                throw new IllegalStateException("Trying to start managed setup flow application"
                        + " is not badged!");
            }
        }

        // The parsed restrictions are used without a null check, relying on isConfigured above
        // having found a non-empty email address in them.
        Bundle restrictions = getRestrictions(specialResolverActivity);
        ManagedAccountRestrictions accountRestrictions = ManagedAccountRestrictions.fromBundle(restrictions);

        // The same account type value must go to both SetupData.init and startExchangeSetup.
        int accountType = 10;
        Account account = buildAccount(specialResolverActivity, accountRestrictions);
        SetupData.init(accountType, account);
        // Autodiscover is turned off because the host comes directly from the restrictions.
        SetupData.setAutoDiscover(false);

        SetupData setupData = SetupData.getInstance();
        setupData.setPromptPassword(accountRestrictions.isPromptPassword());
        // Passes the sync schedule, the sync window and the email, calendar and contacts toggles
        // in that order, followed by two fixed flags.
        setupData.setOptions(accountRestrictions.getDefaultSyncSchedule(),
                accountRestrictions.getDefaultSyncWindow(),
                accountRestrictions.isSyncEmail(),
                accountRestrictions.isSyncCalendar(),
                accountRestrictions.isSyncContacts(),
                false,
                true);
        AccountSetupExchange.startExchangeSetup(specialResolverActivity, accountType, account);
    }

    /**
     * Sets or clears bit 8 to match trustAllCerts and leaves every other bit alone. Examples: 9
     * with false gives 1; 1 with true gives 9; 9 with true stays 9.
     */
    private static void putFlagValue(ContentValues contentValues,
                                         int flagValue,
                                         boolean trustAllCerts) {
        boolean isCapableOfTrustAll = (flagValue & 8) != 0;
        if (isCapableOfTrustAll && !trustAllCerts) {
            flagValue &= ~8;
        } else if (!isCapableOfTrustAll && trustAllCerts) {
            flagValue |= 8;
        }
        contentValues.put("flags", flagValue);
    }

    /**
     * Replaces every sync schedule row of the account with a single account-wide row in one batch,
     * then pokes the refresh URI so the new schedule takes effect.
     */
    public static void updateSyncSchedule(Context context,
                                           int syncInterval,
                                           long accountId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;

        ContentValues values = new ContentValues();
        values.put("offsyncinterval", syncInterval);
        values.put("accountId", accountId);
        values.put("syncinterval", syncInterval);

        // A negative account id becomes 0 in the delete selection only; the inserted row still
        // carries the original accountId from values.
        long id = values.getAsLong("accountId") >= 0
                ? values.getAsLong("accountId")
                : 0;

        values.put("mailboxKey", Long.valueOf(-1L));

        builder = ContentProviderOperation.newDelete(SyncSchedule.syncScheduleUri);
        builder = builder.withSelection("accountId= ?", new String[]
                {String.valueOf(id)});
        ContentProviderOperation deleteMailboxManualPolicy = builder.build();

        ContentProviderOperation.Builder builderAccountPolicy;

        builderAccountPolicy =
                ContentProviderOperation.newInsert(SyncSchedule.syncScheduleUri);
        builderAccountPolicy = builderAccountPolicy.withValues(values);
        ContentProviderOperation insertAccountPolicy = builderAccountPolicy.build();

        // The delete must come before the insert: the new row shares the accountId, so running the
        // delete afterwards would remove it as well.
        ops.add(deleteMailboxManualPolicy);
        ops.add(insertAccountPolicy);

        // A failure is only logged; updateSyncInterval still records the resolved interval in the
        // account values afterwards.
        try {
            context.getContentResolver().applyBatch(EmailContent.AUTHORITY, ops);
            context.getContentResolver().update(SyncSchedule.refreshSyncScheduleUri,
                    null, null, null);

        } catch (Exception e) {
            Elog.error(ManagedConfiguration.class, e.getMessage());
        }
    }

    /**
     * resolveSyncInterval gets the requested interval plus a fallback. The fallback is the poll
     * interval when push (-2) is requested and the account supports push; otherwise it is the
     * default sync interval.
     */
    private static void updateSyncInterval(Context context,
                                           Account account,
                                           int newSyncInterval,
                                           ContentValues contentValues) {

        AccountData accountData = AccountProvider.getDefaultAccountData(context);
        // -2 stands for push
        int syncInterval = AccountSettingsUtils.resolveSyncInterval(newSyncInterval,
                newSyncInterval == -2
                        && account.supportsPush()
                        ? accountData.getPollSyncInterval()
                        : accountData.getSyncInterval());

        // The resolved value is written both to the schedule table and into contentValues, so the
        // caller's account update stores the same interval.
        updateSyncSchedule(context, syncInterval, account.getId());
        contentValues.put("syncInterval", syncInterval);
    }

    /**
     * Adds a listener to listen for change of restrictions.
     * @param listener an instance of {@link Listener}.
     */
    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Collects changes into two value sets. Host auth fields (address, flags, password, login) are
     * applied whenever the restriction changed. Account fields are applied only when the account's
     * current value still equals the old restriction value, so settings the user edited are kept.
     */
    private static void applyRestrictionChanges(
            Context context,
            Account account,
            ManagedAccountRestrictions preChangeRestrictions,
            ManagedAccountRestrictions restrictions) {

        ContentValues accountValues = new ContentValues();
        ContentValues hostAuthValues = new ContentValues();

        // Sync toggles go straight to the system sync framework and do not pass through the
        // content values.
        applySyncSettings(context, account, preChangeRestrictions, restrictions);

        if (preChangeRestrictions.hostChanged(restrictions)) {
            hostAuthValues.put("address", restrictions.getHost());
        }
        if (preChangeRestrictions.trustAllCertificatesChanged(restrictions)) {
            boolean trustAllCerts = restrictions.isTrustAllCertificates();
            // The new flag value is computed from the receiving host auth and later written to
            // both host auth rows.
            putFlagValue(hostAuthValues, account.hostAuthRecv.mFlags, trustAllCerts);
        }
        if (preChangeRestrictions.displayNameChanged(restrictions)) {
            // Example: if the old restriction name was "Email 55" and the account is still called
            // that, it is renamed; if the user renamed it, it is left alone.
            boolean matchingAccountName = TextUtils.equals(account.getDisplayName(),
                    preChangeRestrictions.getDisplayName());
            if (matchingAccountName) {
                accountValues.put("displayName", restrictions.getDisplayName());
            }
        }
        if (preChangeRestrictions.passwordChanged(restrictions)) {
            // In prompt mode a changed password is not pushed, leaving the one the user entered.
            if (!restrictions.isPromptPassword()) {
                hostAuthValues.put("password", restrictions.getPassword());
            }
        }
        if (preChangeRestrictions.defaultSyncWindowChanged(restrictions)) {
            boolean matchPeriod = account.getSyncLookback() == preChangeRestrictions.getDefaultSyncWindow();
            if (matchPeriod) {
                accountValues.put("syncLookback", restrictions.getDefaultSyncWindow());
            }
        }
        if (preChangeRestrictions.defaultSyncScheduleChanged(restrictions)) {
            // When the interval still matches, updateSyncInterval also rewrites the sync schedule
            // rows, not just the account value.
            boolean matchingSyncInterval = account.getSyncInterval() == preChangeRestrictions.getDefaultSyncSchedule();
            if (matchingSyncInterval) {
                updateSyncInterval(context, account, restrictions.getDefaultSyncSchedule(), accountValues);
            }
        }
        if (preChangeRestrictions.defaultSignatureChanged(restrictions)) {
            boolean matchSignature = TextUtils.equals(account.getSignature(), preChangeRestrictions.getDefaultSignature());
            if (matchSignature) {
                accountValues.put("signature", restrictions.getDefaultSignature());
            }
        }
        if (preChangeRestrictions.loginCertificateAliasChanged(restrictions)) {
            boolean matchPrivateKey = TextUtils.equals(account.getPrivateKeyAlias(),
                    preChangeRestrictions.getLoginCertificateAlias());
            if (matchPrivateKey) {
                accountValues.put("privateKeyAlias",
                        restrictions.getLoginCertificateAlias());
            }
        }
        if (preChangeRestrictions.usernameChanged(restrictions)) {
            hostAuthValues.put("login", restrictions.getUsername());
        }

        // The same values are written to both the receive and send host auth records; the writes
        // are skipped when nothing changed.
        if (hostAuthValues.size() > 0) {
            HostAuth.update(context, HostAuth.CONTENT_URI, account.hostAuthKeyRecv, hostAuthValues);
            HostAuth.update(context, HostAuth.CONTENT_URI, account.hostAuthKeySend, hostAuthValues);
        }
        if (accountValues.size() > 0) {
            account.update(context, accountValues);
        }
    }

    /**
     * Removes an existing listener.
     * @param listener an instance of {@code Listener}
     */
    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Verifies if the app is configured with managed restrictions.
     * @param context an instance of {@link Context}.
     * @return {@code true} if the app is configured with managed restrictions.
     */
    public static boolean isConfigured(Context context) {
        // True only when restrictions parse and carry a non-empty email address; false when the
        // app is not badged, because getRestrictions then yields null.
        return !TextUtils.isEmpty(getRestrictedAddress(context));
    }

    /**
     * Provides the set of restrictions that has been set.
     * @param context an instance of {@link Context}.
     * @return a bundle of restrictions, or {@code null} if not badged.
     */
    public static Bundle getRestrictions(Context context) {
        // The override wins over both the badge check and the system restrictions.
        if (overrideRestrictions) {
            return defaultRestrictions;
        }
        if (!Utility.isBadged(context)) {
            return null;
        }
        // Reads this application's restrictions from the system RestrictionsManager.
        return getRestrictionsManager(context).getApplicationRestrictions();
    }

    /**
     * The system account is identified by the email address and the Exchange account type. Only
     * the toggles that actually changed are set, so a user's choice for an unchanged authority
     * survives.
     */
    private static void applySyncSettings(Context context, Account account,
                                             ManagedAccountRestrictions preChangeRestrictions,
                                             ManagedAccountRestrictions restrictions) {
        boolean syncEmailChanged = preChangeRestrictions.syncEmailChanged(restrictions);
        boolean syncContactsChanged = preChangeRestrictions.syncContactsChanged(restrictions);
        boolean syncCalendarChanged = preChangeRestrictions.syncCalendarChanged(restrictions);
        String accountType = Protocol.getExchangeAccountType(context);
        android.accounts.Account systemAccount =
                new android.accounts.Account(account.getEmailAddress(), accountType);
        if (syncEmailChanged) {
            ContentResolver.setSyncAutomatically(systemAccount,
                    EmailContent.AUTHORITY,
                    restrictions.isSyncEmail());
        }
        if (syncContactsChanged) {
            ContentResolver.setSyncAutomatically(systemAccount,
                    ContactsContract.AUTHORITY,
                    restrictions.isSyncContacts());
        }
        if (syncCalendarChanged) {
            ContentResolver.setSyncAutomatically(systemAccount,
                    CalendarContract.AUTHORITY,
                    restrictions.isSyncCalendar());
        }
    }

    /**
     * Verifies if managed account setup is needed.
     * @param context an instance of {@code Context}.
     * @return {@code true} if an existing account needs to be created.
     */
    @WorkerThread
    public static boolean needsAccountSetup(Context context) {
        // hasExistingAccount does a database lookup, which is why this must run off the main
        // thread.
        return isConfigured(context) && !hasExistingAccount(context);
    }

    /**
     * Provides an address from the restrictions.
     * @param context an instance of {@code Context}.
     * @return the address, or {@code null} if no managed restrictions are set.
     */
    public static String getRestrictedAddress(Context context) {
        ManagedAccountRestrictions accountRestrictions =
                ManagedAccountRestrictions.fromBundle(getRestrictions(context));
        return accountRestrictions != null
                ? accountRestrictions.getEmailAddress()
                : null;
    }

    /**
     * Registers for changed restrictions and, when needed, checks whether a managed
     * account still has to be created.
     * @param context an instance of {@code Context}.
     */
    public static void checkRestrictions(Context context) {
        // When the app is not badged, no receiver is registered and no check is made.
        if (!Utility.isBadged(context)) {
            return;
        }

        // Each call registers a new receiver instance.
        registerRestrictionsReceiver(context);

        // With the notification disabled, the background check for a missing account is skipped.
        if (!ManagedAccountPreferences.getInstance(context).isManagedAccountNotificationEnabled()) {
            return;
        }

        // The account lookup runs in the background; a positive result shows the setup
        // notification and saves the restrictions as the new baseline.
        new EmailAsyncTask<Void, Void, Boolean>(null) {

            @Override
            protected Boolean doInBackground(Void... params) {
                return needsAccountSetup(context);
            }

            @Override
            protected void onSuccess(Boolean result) {
                if (result) {
                    refreshAfterChange(context);
                }
            }
        }.execute();
    }

    /**
     * Stores the current restrictions as the JSON baseline used by hasChangedRestrictions,
     * differsFromStored and applyToAccount. When nothing parses, the old baseline is kept.
     */
    static void savePreferences(Context context) {
        Bundle bundle = getRestrictions(context);
        ManagedAccountRestrictions accountRestrictions = ManagedAccountRestrictions.fromBundle(bundle);
        if (accountRestrictions == null) {
            return;
        }
        ManagedAccountPreferences preferences = ManagedAccountPreferences.getInstance(context);
        preferences.setRestrictions(accountRestrictions.toJsonString());
    }

    /**
     * Shows the managed account notification, then moves the baseline forward so the same change
     * is not reported again.
     */
    static void refreshAfterChange(Context context) {
        NotificationController notificationController = NotificationController.getInstance(context);
        notificationController.showManagedAccountNotification(context);

        savePreferences(context);
    }

    /**
     * Applies a change to the account created from the previous restrictions. It returns early
     * when there are no current restrictions or no stored baseline.
     */
    static void applyToAccount(final Context context) {
        final Bundle bundle = getRestrictions(context);
        ManagedAccountRestrictions restrictions =
                ManagedAccountRestrictions.fromBundle(bundle);

        if (restrictions == null) {
            return;
        }

        ManagedAccountRestrictions preChangeRestrictions =
                ManagedAccountRestrictions.fromJsonString(
                        ManagedAccountPreferences.getInstance(context).getRestrictions());
        if (preChangeRestrictions == null) {
            return;
        }
        // The baseline is saved before the background lookup, so a following broadcast compares
        // against the new values; it is advanced even if no account is found.
        savePreferences(context);

        // The lookup uses the stored address, because the existing account was created with the
        // old values.
        final String emailAddress = preChangeRestrictions.getEmailAddress();
        final ManagedAccountRestrictions storedRestrictions = preChangeRestrictions;

        new EmailAsyncTask<Void, Void, Account>(null) {
            @Override
            protected Account doInBackground(Void... params) {
                return Account.findByEmailAddress(context, emailAddress);
            }

            @Override
            protected void onSuccess(Account account) {
                if (account == null) {
                    return;
                }
                // Re-parses the same bundle that was captured before the task started.
                ManagedAccountRestrictions updatedRestrictions =
                        ManagedAccountRestrictions.fromBundle(bundle);
                applyRestrictionChanges(context,
                        account,
                        storedRestrictions,
                        updatedRestrictions);
            }
        }.execute();
    }

    /**
     * True when the restrictions differ from the stored ones and either nothing is stored or they
     * no longer describe the same account according to isSameAccount; these are the cases that
     * need a new setup rather than an in-place update.
     */
    static boolean hasChangedRestrictions(Context context) {
        ManagedAccountRestrictions accountRestrictions =
                ManagedAccountRestrictions.fromBundle(getRestrictions(context));
        if (accountRestrictions == null) {
            return false;
        }
        ManagedAccountPreferences accountPreferences = ManagedAccountPreferences.getInstance(context);
        ManagedAccountRestrictions storedRestrictions =
                ManagedAccountRestrictions.fromJsonString(accountPreferences.getRestrictions());
        boolean hasChanged = !accountRestrictions.equals(storedRestrictions);
        return hasChanged && (storedRestrictions == null
                || !accountRestrictions.isSameAccount(storedRestrictions));
    }

    /**
     * True on any difference at all. The receiver tests hasChangedRestrictions first, so this only
     * decides the case where the same account changed.
     */
    static boolean differsFromStored(Context context) {

        ManagedAccountRestrictions accountRestrictions =
                ManagedAccountRestrictions.fromBundle(getRestrictions(context));
        if (accountRestrictions == null) {
            return false;
        }
        ManagedAccountPreferences accountPreferences = ManagedAccountPreferences.getInstance(context);
        ManagedAccountRestrictions storedRestrictions =
                ManagedAccountRestrictions.fromJsonString(accountPreferences.getRestrictions());
        return !accountRestrictions.equals(storedRestrictions);
    }

    private static RestrictionsManager getRestrictionsManager(Context context) {
        return (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    /**
     * Looks up the account by the restricted address, which is a database query.
     */
    @WorkerThread
    private static boolean hasExistingAccount(final Context context) {
        String address = getRestrictedAddress(context);
        return Account.findByEmailAddress(context, address) != null;
    }

    /**
     * Listens for ACTION_APPLICATION_RESTRICTIONS_CHANGED with RestrictionsBroadcastReceiver.
     */
    private static void registerRestrictionsReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        context.registerReceiver(new RestrictionsBroadcastReceiver(), filter);
    }

    /** Used to subscribe to changed restrictions */
    public interface Listener {
    }
}
