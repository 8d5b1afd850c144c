/*
 * Keeps the device's security settings in line with the email accounts' server policies and
 * reports where the device falls short of them. Each account's Policy row is written in a batched
 * content-provider update, then all rows are merged into one strictest aggregate. That aggregate
 * is cached in mCachedPolicy and pushed by applyActivePolicies to DevicePolicyManager and to the
 * enterprise DevicePolicies and SecureStorage objects. getPolicyInactiveReasons compares a policy
 * with the device's current state and returns a bit field, which setAccountPolicy turns into an
 * account security hold (flag 0x20) and a notification. The nested PolicyAdmin receiver forwards
 * device-admin callbacks as numeric codes through EmailBroadcastProcessor, matching the codes
 * handlePolicyEvent switches on; recovery-password calls reach optional manager methods only
 * through reflection.
 */
package com.velnenor.email;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.SyncUtils;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.service.EmailBroadcastProcessor;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.utility.ReflectionsHelper;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.SecureStorage;
import com.velnenor.exchange.adapter.EnterprisePolicy;
import com.velnenor.mail.log.Elog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Utility functions for device security policy management.
 */
public class SecurityPolicy {
    /**
     * Component name of the nested PolicyAdmin receiver; it is the admin argument handed to the
     * DevicePolicyManager, DevicePolicies and SecureStorage calls in this class.
     */
    private final ComponentName mAdminComponent;
    /**
     * Aggregate of all stored policies, built lazily by getPolicy; null means it must be
     * recomputed, and invalidatePolicy and resetCachedPolicy set it back to null.
     */
    private Policy mCachedPolicy;
    /**
     * Null when the enterprise framework class is missing at runtime, because createSecureStorage
     * catches NoClassDefFoundError and returns null.
     */
    private SecureStorage mSecureStorage;
    /**
     * Null under the same condition as mSecureStorage, since createDevicePolicies also catches
     * NoClassDefFoundError and returns null.
     */
    private DevicePolicies mDevicePolicies;

    // Support for lazy-loading the shared instance
    private static SecurityPolicy sInstance = null;
    /**
     * Filled once in the constructor through getDevicePolicyManager, which asks the system service
     * only while this field is still null.
     */
    private DevicePolicyManager mDevicePolicyManager;

    /**
     * @param event the device admin event: 1 enabled, 2 disabled, 3 password changed,
     *              4 password expiring, 5 recovery password succeeded
     */
    public static void handlePolicyEvent(@NonNull Context context, int event) {
        // getInstance builds the singleton on first use, so an event can be handled even if
        // nothing else has touched SecurityPolicy yet.
        SecurityPolicy securityPolicy = SecurityPolicy.getInstance(context);

        // Codes outside the five listed in the doc comment fall to default and are ignored.
        switch (event) {
            case 1:
                // Gaining admin capability has no further effect in onAdminEnabled.
                securityPolicy.onAdminEnabled(context, true);
                break;
            case 2:
                // Losing admin capability makes onAdminEnabled delete every account whose
                // policyKey is nonzero.
                securityPolicy.onAdminEnabled(context, false);
                break;
            case 3: {
                // A new device password lifts the security hold from every account and drops
                // pending password notifications before the expiry clock is restarted.
                Account.clearSecurityHoldOnAllAccounts(context);
                NotificationController.getInstance(context).cancelPasswordNotifications();
                // The timeout comes from getPolicy's aggregate, so it is the same value
                // applyActivePolicies sets.
                long expirationTimeout = securityPolicy.getPolicy(context)
                        .getDPManagerPasswordExpirationTimeout();
                // reset the clock
                if (securityPolicy.isDeviceAdminActive()) {
                    // Setting the timeout again restarts the expiry countdown from the new
                    // password; the isDeviceAdminActive guard is there because DevicePolicyManager
                    // setters require an active admin.
                    securityPolicy.getDevicePolicyManager(context).setPasswordExpirationTimeout(
                            securityPolicy.getAdminComponent(), expirationTimeout);
                }
                // All account notifications are cleared here, not only the password ones cancelled
                // above.
                NotificationController.getInstance(context)
                    .cancelAllAccountNotifications(context);
                break;
            }
            case 4:
                // notifyPasswordExpiring decides between a warning and a security hold based on
                // whether the password has already expired.
                securityPolicy.notifyPasswordExpiring(context);
                break;
            case 5:
                // The success notification is shown first, then a recovery password is requested
                // for the first account whose policy demands one.
                NotificationController.getInstance(context).onRecoveryPasswordSucceeded(context);
                securityPolicy.requestRecoveryPassword(context);
                break;
            default:
                break;
        }
    }

    @VisibleForTesting
    SecurityPolicy(@NonNull Context context) {
        // Every helper below is built from the application context, not from the context the
        // caller passed.
        Context appContext = context.getApplicationContext();
        // The admin component names PolicyAdmin, the receiver that gets the device-admin callbacks
        // handled at the end of this class.
        ComponentName componentName = new ComponentName(appContext, PolicyAdmin.class);
        mAdminComponent = componentName;
        mSecureStorage = createSecureStorage(appContext);
        mDevicePolicies = createDevicePolicies(appContext);
        // mDevicePolicyManager is still null at this point, so this call fetches the system
        // service.
        mDevicePolicyManager = getDevicePolicyManager(appContext);
    }

    /**
     * Direct access is prohibited; use SecurityPolicy.getInstance() to get the singleton.
     */
    public static synchronized SecurityPolicy getInstance(Context context) {
        // Synchronized, so two threads cannot each build an instance; after the first call the
        // context argument is ignored.
        if (sInstance == null) {
            sInstance = new SecurityPolicy(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Called when admin capability is gained or lost; losing it deletes the secured accounts.
     */
    @VisibleForTesting
    void onAdminEnabled(@NonNull Context context, boolean isEnabled) {
        // Only the disable case acts: removeSecuredAccounts deletes accounts that carry a policy
        // and clears the cached aggregate.
        if (!isEnabled) {
            removeSecuredAccounts(context);
        }
    }

    public static void setAccountSecurityById(Context context, long accountId, boolean isSecurityOn) {
        // An unknown id is silently ignored.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account != null) {
            setAccountSecurity(context, account, isSecurityOn);
        }
    }

    /**
     * Set the account's policy here
     *
     * @param context Context used to do the work.
     * @param account The account to set.
     * @param policy The policy to set.
     * @param policySetId The policy set ID used to identify the policy set on the server.
     */
    public static void applyAccountPolicy(Context context, Account account, Policy policy, String policySetId) {

        // All operations run as one batch, which lets the account update refer to the row id
        // produced by the policy insert.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        final ContentProviderOperation.Builder accountBuilder;
        if (policy != null) {
            // normalize runs before toContentValues, so the stored row holds the normalized
            // policy.
            policy.normalize();
            // This insert must stay at index 0, because the account update below reads the new row
            // id through withValueBackReference("policyKey", 0).
            ops.add(ContentProviderOperation.newInsert(Policy.CONTENT_URI)
                    .withValues(policy.toContentValues()).build());
            // Example: if the insert creates policy row 17, the account row gets policyKey 17 and
            // the given policySetId as securitySyncKey within the same batch.
            accountBuilder = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(Account.CONTENT_URI, account.id))
                    .withValueBackReference("policyKey", 0)
                    .withValue("securitySyncKey", policySetId);
        } else {
            // Clear the account's policy.
            accountBuilder = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(Account.CONTENT_URI, account.id))
                    .withValue("securitySyncKey", null)
                    .withValue("policyKey", 0);
        }

        // The account update is always added, whether it points at a new policy or clears the
        // policy.
        ops.add(accountBuilder.build());

        // Clean up the old policy.
        if (account.policyKey > 0) {
            // account.policyKey still holds the key read before this batch, so the previous policy
            // row is deleted only after the account has been pointed at the new row or at 0.
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(Policy.CONTENT_URI, account.policyKey))
                    .build());
        }

        try {
            // The in-memory account is refreshed only after applyBatch succeeds, so its policyKey
            // and securitySyncKey match the written rows.
            context.getContentResolver().applyBatch(EmailContent.AUTHORITY, ops);
            account.refresh(context);

            // A sync is requested so the account next syncs with its new policy in place.
            SyncUtils.requestAccountSync(context, account);
        } catch (RemoteException e) {
            // A RemoteException surfaces as IllegalStateException, while an
            // OperationApplicationException leaves the account unrefreshed and requests no sync.
            throw new IllegalStateException("Exception setting account policy.");
        } catch (OperationApplicationException e) {
            // Ignored
        }
    }

    /**
     * Set/Reset the account security hold. Uses the Accounts row in the database to store the
     * security hold status.
     *
     * @param account the account to put into the security hold.
     * @param isSecurityOn whether security is now active.
     */
    public static void setAccountSecurity(Context context, Account account, boolean isSecurityOn) {
        // The current hold is read through Account.isSecurityHold by id, not from the flags of the
        // passed object.
        boolean inSecurityHold = Account.isSecurityHold(context, account.id);
        // Check if there isn't anything we need to change
        if (inSecurityHold == isSecurityOn) {
            // When the stored state already matches, nothing is written and failed outbox messages
            // are left alone.
            return;
        }

        // 0x20 is the security hold flag
        if (isSecurityOn) {
            // Setting the hold only sets the flag bit; other flag bits are kept.
            account.flags |= 0x20;
        } else {
            // Reset the security hold and the failed messages of the account
            account.flags &= ~0x20;
            // Lifting the hold also returns failed outbox messages to sendStatus 0.
            resetFailedMessages(context, account);
        }

        // Save the security hold state to the database
        ContentValues cv = new ContentValues();
        // Only the flags column is written; no other field of the account object is saved.
        cv.put("flags", account.flags);
        account.update(context, cv);
    }

    /**
     * Resets the send status of failed messages in the account's outbox.
     *
     * @param context the context of the application.
     * @param account the account to reset.
     */
    private static void resetFailedMessages(Context context, Account account) {
        ContentResolver contentResolver = context.getContentResolver();
        // Mailbox type 4 is looked up as the account's outbox; -1 means it has none and nothing is
        // reset.
        long outbox_id =
                Mailbox.findMailboxOfType(context, account.id, 4);
        if (outbox_id == -1) return;

        // Only messages with one of these listed send statuses are reset; messages with other
        // statuses or in other mailboxes keep theirs.
        String whereClause = "mailboxKey= ? AND sendStatus IN (" +
                "449, 403, 401, 144, 143" + ")";
        // The outbox id is bound as the single selection argument for the mailboxKey placeholder.
        String[] whereArgs = new String[]{ Long.toString(outbox_id) };

        ContentValues cv = new ContentValues();
        cv.put("sendStatus", 0);

        // One update covers every matching message in the outbox.
        contentResolver.update(EmailContent.Message.CONTENT_URI, cv, whereClause, whereArgs);
    }

    /**
     * Clears the policy of the account.
     */
    public static void clearAccountPolicy(Context context, Account account) {
        // A null policy makes applyAccountPolicy zero the account's policyKey, null its
        // securitySyncKey and delete its old policy row.
        applyAccountPolicy(context, account, null, null);
    }

    /**
     * Finds the account whose policy has the shortest password expiration.
     *
     * @return the id of that account, or -1 if no policy sets a password expiration.
     */
    @VisibleForTesting
    static long findExpiringAccountId(Context context) {
        // -1 is both the default handed to getFirstRowLong and the not-found result.
        long nowTime = -1;
        // Sorting by passwordExpirationDays ascending makes the first row the shortest expiry;
        // with policies of 30 and 90 days the 30-day row's id is returned, and rows with 0 days
        // are excluded by the selection.
        long nextUpdateFound = Utility.getFirstRowLong(context, Policy.CONTENT_URI,
                Policy.ID_PROJECTION, "passwordExpirationDays>0", null,
                "passwordExpirationDays ASC", 0, Long.valueOf(nowTime));

        // Any negative value means no policy sets an expiry.
        if (nextUpdateFound < 0) {
            return nowTime;
        }

        // The policy id is turned into an account id through Policy.getAccountIdWithPolicyKey.
        return Policy.getAccountIdWithPolicyKey(context, nextUpdateFound);
    }

    @VisibleForTesting
    static boolean applyExpiredPasswordPolicies(Context context,
            Controller controller) {
        // Set once any account is handled; the caller uses it to decide whether to show the
        // expired notification.
        boolean found = false;
        ContentResolver contentResolver = context.getContentResolver();
        // Every policy with a password expiry is treated as expired; notifyPasswordExpiring calls
        // this only after isPasswordExpired returned true.
        Cursor policies = contentResolver.query(Policy.CONTENT_URI, Policy.ID_PROJECTION,
                "passwordExpirationDays>0", null, null);

        try {
            // A null cursor is handled as no rows.
            while (policies != null && policies.moveToNext()) {
                //apply policy
                long policyId = policies.getLong(0);
                // Column 0 of ID_PROJECTION is the policy id.
                long accountId = Policy.getAccountIdWithPolicyKey(context, policyId);
                // A negative id means no account uses this policy, so it is skipped.
                if (accountId >= 0) {
                    Account account = Account.restoreAccountWithId(context, accountId);
                    if (account != null) {
                        // The hold is set before the notification and before the account's synced
                        // data is deleted.
                        SecurityPolicy.setAccountSecurity(context, account, true);
                        NotificationController.getInstance(context).showSecurityNotification(
                                context, account, true);
                        // deleteSyncedDataSync runs on this thread, so the loop waits for each
                        // account's data to go.
                        controller.deleteSyncedDataSync(context, accountId);
                        found = true;
                    }
                }
            }
        } finally {
            if (policies != null) {
                // The cursor is closed even if a step above throws.
                policies.close();
            }
        }
        return found;
    }

    /**
     * @param methodName the method to search for
     * @return true if method exists, otherwise false
     */
    private boolean hasDevicePoliciesMethod(String methodName) {
        // Looks for a method taking exactly one ComponentName, the shape of the getters invoked by
        // invokeDevicePoliciesGetter.
        return ReflectionsHelper.hasMethod(mDevicePolicies, methodName, new Class[]{ComponentName.class});
    }

    /**
     * Get value from DevicePolicies using reflection
     * @param methodName the method to search for
     * @param compName the compName param used by the method
     * @return the value
     */
    private boolean invokeDevicePoliciesGetter(String methodName, ComponentName compName) {
        // The method is called on mDevicePolicies with mAdminComponent as its only argument.
        Object result = ReflectionsHelper.invokeMethod(mDevicePolicies, methodName, new Class[]{ComponentName.class}, new Object[]{compName});
        // The result is cast to Boolean and unboxed, so the invoked method must return a boolean
        // value.
        return (Boolean)result;
    }

    /**
     * Invoke a setter method in DevicePolicies using reflection
     * @param methodName the method to invoke
     * @param compName the compName param used by the method
     * @param value the argument to pass to the method
     */
    private void invokeDevicePoliciesSetter(String methodName, ComponentName compName, boolean value) {
        // The value is boxed to match the declared Boolean parameter type, and any return value is
        // discarded.
        ReflectionsHelper.invokeMethod(mDevicePolicies, methodName, new Class[]{ComponentName.class, Boolean.class}, new Object[]{compName, value});
    }

    private boolean isPolicyGranted(DevicePolicyManager dpm, int id) {
        // hasGrantedPolicy asks whether this admin holds the given policy id; a missing grant only
        // logs and returns false.
        boolean result = dpm.hasGrantedPolicy(mAdminComponent, id);
        if (!result) {
            Elog.warn(SecurityPolicy.class, "isActiveAdmin: DeviceAdminInfo (" + id + ") is not granted");
        }
        return result;
    }

    private static SecureStorage createSecureStorage(Context context) {
        SecureStorage secureStorage = null;
        // The SecureStorage class may be absent from the runtime, so its constructor is wrapped.
        try {
            secureStorage = new SecureStorage(context);
        } catch (NoClassDefFoundError e) {
            Elog.warn(SecurityPolicy.class, "SecureStorage not found in Enterprise framework");
        }
        return secureStorage;
    }

    private static DevicePolicies createDevicePolicies(Context context) {
        DevicePolicies devicePolicies = null;
        // Same pattern as createSecureStorage: a missing DevicePolicies class yields null instead
        // of a crash.
        try {
            devicePolicies = new DevicePolicies(context);
        } catch (NoClassDefFoundError e) {
            Elog.warn(SecurityPolicy.class, "DevicePolicies not found in Enterprise framework");
        }
        return devicePolicies;
    }

    private Policy aggregatePolicies(@NonNull Context context) {
        // Starts from a fresh Policy, so flags not set below keep whatever the Policy constructor
        // gives them.
        Policy aggregate = new Policy();
        // Fields merged with max start at Integer.MIN_VALUE and fields merged with min start at
        // Integer.MAX_VALUE, so the first real value always replaces the seed; seeds still present
        // afterwards are reset to 0.
        aggregate.mPasswordMinLength = Integer.MIN_VALUE;
        aggregate.mPasswordMode = Integer.MIN_VALUE;
        aggregate.mPasswordMaxFails = Integer.MAX_VALUE;
        aggregate.mPasswordHistory = Integer.MIN_VALUE;
        aggregate.mPasswordExpirationDays = Integer.MAX_VALUE;
        aggregate.mPasswordComplexChars = Integer.MIN_VALUE;
        aggregate.mMaxScreenLockTime = Integer.MAX_VALUE;
        aggregate.mRequireRemoteWipe = false;
        aggregate.mRequireEncryption = false;
        aggregate.mRequireEncryptionExternal = false;
        // Starts true because it is combined with AND, so one policy forbidding simple passwords
        // forbids them overall.
        aggregate.mAllowSimplePassword = true;
        aggregate.mBluetoothPermission = 0;

        boolean gotAny = false;
        // Reads every policy row in the provider, whichever account owns it.
        Cursor c = context.getContentResolver().query(Policy.CONTENT_URI,
                Policy.CONTENT_PROJECTION, null, null, null);
        try {
            // One Policy object is reused and refilled by restore for each row.
            Policy policy = new Policy();
            while (c.moveToNext()) {
                policy.restore(c);
                Elog.debug(SecurityPolicy.class, "Aggregate from: " + policy);
                gotAny = true;
                // To aggregate, take the highest/longest/strongest of each policy
                aggregate.mPasswordMinLength = Math.max(policy.mPasswordMinLength, aggregate.mPasswordMinLength);
                aggregate.mPasswordMode = Math.max(policy.mPasswordMode, aggregate.mPasswordMode);
                // Zero counts as no limit, so only positive values take part; max fails 10 and 0
                // give 10, while 10 and 5 give 5.
                if (policy.mPasswordMaxFails > 0) {
                    aggregate.mPasswordMaxFails = Math.min(policy.mPasswordMaxFails, aggregate.mPasswordMaxFails);
                }
                // Shorter screen-lock times are stricter, so the smallest positive value wins.
                if (policy.mMaxScreenLockTime > 0) {
                    aggregate.mMaxScreenLockTime = Math.min(policy.mMaxScreenLockTime, aggregate.mMaxScreenLockTime);
                }
                // A longer password history is stricter, so the largest positive value wins.
                if (policy.mPasswordHistory > 0) {
                    aggregate.mPasswordHistory = Math.max(policy.mPasswordHistory, aggregate.mPasswordHistory);
                }
                // Example: expirations of 30 and 90 days give 30; a policy with 0 days does not
                // pull the value down.
                if (policy.mPasswordExpirationDays > 0) {
                    aggregate.mPasswordExpirationDays = Math.min(policy.mPasswordExpirationDays, aggregate.mPasswordExpirationDays);
                }
                if (policy.mPasswordComplexChars > 0) {
                    aggregate.mPasswordComplexChars = Math.max(policy.mPasswordComplexChars, aggregate.mPasswordComplexChars);
                }
                // Boolean requirements are ORed, so any one policy that asks for a restriction
                // turns it on.
                aggregate.mRequireRemoteWipe |= policy.mRequireRemoteWipe;
                aggregate.mRequireEncryption |= policy.mRequireEncryption;
                aggregate.mRequireEncryptionExternal |= policy.mRequireEncryptionExternal;
                aggregate.mDontAllowCamera |= policy.mDontAllowCamera;
                aggregate.mRequireRecoveryPassword |= policy.mRequireRecoveryPassword;
                // Simple passwords stay allowed only if every policy allows them
                aggregate.mAllowSimplePassword &= policy.mAllowSimplePassword;
                aggregate.mDisableWifi |= policy.mDisableWifi;
                aggregate.mDisableMountingExternalStorage |= policy.mDisableMountingExternalStorage;
                aggregate.mDisableTethering |= policy.mDisableTethering;
                aggregate.mDisableLocalDesktopSync |= policy.mDisableLocalDesktopSync;
                aggregate.mDisableBrowser |= policy.mDisableBrowser;
                // The larger Bluetooth value wins, matching the check in getPolicyInactiveReasons
                // that the device value be at least the policy value.
                aggregate.mBluetoothPermission = Math.max(aggregate.mBluetoothPermission, policy.mBluetoothPermission);
                aggregate.mDisableInfrared |= policy.mDisableInfrared;
                // Every policy's application list is added to the aggregate list.
                aggregate.mApplicationList.addAll(policy.mApplicationList);
                aggregate.mDisableTextMessaging |= policy.mDisableTextMessaging;
                aggregate.mDisableNonMarketApps1 |= policy.mDisableNonMarketApps1;
                aggregate.mDisableNonMarketApps2 |= policy.mDisableNonMarketApps2;
                aggregate.mDisablePopImapEmail |= policy.mDisablePopImapEmail;
                aggregate.mDisableConsumerEmail |= policy.mDisableConsumerEmail;
            }
        } finally {
            c.close();
        }
        // Fix up "max" policies in case we didn't find any records
        if (gotAny) {
            if (aggregate.mPasswordMinLength == Integer.MIN_VALUE) {
                aggregate.mPasswordMinLength = 0;
            }
            if (aggregate.mPasswordMode == Integer.MIN_VALUE) {
                aggregate.mPasswordMode = 0;
            }
            if (aggregate.mPasswordMaxFails == Integer.MAX_VALUE) {
                aggregate.mPasswordMaxFails = 0;
            }
            if (aggregate.mMaxScreenLockTime == Integer.MAX_VALUE) {
                aggregate.mMaxScreenLockTime = 0;
            }
            if (aggregate.mPasswordHistory == Integer.MIN_VALUE) {
                aggregate.mPasswordHistory = 0;
            }
            if (aggregate.mPasswordExpirationDays == Integer.MAX_VALUE) {
                aggregate.mPasswordExpirationDays = 0;
            }
            if (aggregate.mPasswordComplexChars == Integer.MIN_VALUE) {
                aggregate.mPasswordComplexChars = 0;
            }
            Elog.debug(SecurityPolicy.class, "Calculated Aggregate: " + aggregate);
        }else {
            // No policy records found
            Elog.debug(SecurityPolicy.class, "Calculated Aggregate: no policy");
            // NO_POLICY is a shared constant compared by identity in getPolicyInactiveReasons and
            // applyActivePolicies, so this must return that object rather than an empty Policy.
            aggregate = Policy.NO_POLICY;
        }
        return aggregate;
    }

    private synchronized void resetCachedPolicy(@NonNull Context context) {
        // Clearing first makes the getPolicy call inside applyActivePolicies rebuild the aggregate
        // from the database.
        mCachedPolicy = null;
        applyActivePolicies(context);
    }

    /**
     * Warns the user of an expiring password, or puts the accounts on security hold once the
     * password has expired.
     */
    private void notifyPasswordExpiring(Context context) {
        // -1 is the not-found value of findExpiringAccountId.
        long timeNow = -1;
        // The account with the shortest expiry is the one named in the warning or expired
        // notification.
        long accountId = findExpiringAccountId(context);

        // With no policy setting an expiry there is no account to warn about.
        if (accountId == timeNow) {
            return;
        }

        // Before expiry only that account gets a warning; after expiry every account with an
        // expiring policy is put on hold.
        if (!isPasswordExpired()) {
            NotificationController.getInstance(context)
                .showPasswordExpireWarning(context, accountId);
        } else {
            boolean found = applyExpiredPasswordPolicies(context,
                    Controller.getInstance(context));
            // The expired notification names the shortest-expiry account and is shown only if at
            // least one account was held.
            if (found) {
                NotificationController.getInstance(context).showPasswordExpiredNotification(
                        context, accountId);
            }
        }
    }

    private void requestRecoveryPassword(@NonNull Context context) {
        Controller ctrl = Controller.getInstance(context);
        // findRecoveryAccountId returns -1 when no account's policy requires a recovery password.
        long accountId = findRecoveryAccountId(context);
        if (accountId != -1) {
            ctrl.requestRecoveryPassword(context, accountId);
        } else {
            Elog.info(SecurityPolicy.class, "No account that support recovery password");
        }
    }

    private long findRecoveryAccountId(@NonNull Context context) {
        long accountId = -1;
        // Column 0 is the account id and column 1 its policyKey, matching the getLong indexes
        // below.
        String[] projection = new String[]{"_id", "policyKey"};
        // Search for all accounts
        try (
                Cursor c = context.getContentResolver()
                        .query(Account.CONTENT_URI, projection, null, null, null)) {
            // try-with-resources closes the cursor; a null cursor leaves the result at -1.
            while (c != null && c.moveToNext()) {
                long policyId = c.getLong(1);        // policyKey
                // Accounts without a policy are skipped without loading anything.
                if (policyId != 0) {
                    Policy policy = Policy.restorePolicyWithId(context, policyId);
                    if (policy != null) {
                        if (policy.mRequireRecoveryPassword) {
                            // The first matching account in cursor order wins; later ones are not
                            // looked at.
                            accountId = c.getLong(0);
                            break;
                        }

                    }
                }
            }
        }
        return accountId;
    }

    /**
     * @return the bit field of policies that are not active on the device for the account,
     * 0 if the account has no policy
     */
    public synchronized int getInactiveReasons(@NonNull Context context, Account account) {
        // An account with policyKey 0 or without a stored policy row reports 0, the same as fully
        // active.
        Policy policy = Policy.restorePolicyWithId(context, account.policyKey);
        if (policy == null) {
            Elog.warnFormatted(SecurityPolicy.class, "getInactiveReasons: policy for accountId: %d is null",
                    account.id);
            return 0;
        } else {
            // Whether bit 0x40 counts depends on the account's own ignoreUnsupportedPolicies
            // setting.
            return getPolicyInactiveReasons(context, policy, account.ignoreUnsupportedPolicies());
        }
    }

    /**
     * Reason bits: 1 no admin, 2 configuration mismatch, 4 password mismatch, 8 no storage
     * encryption, 0x10 password expired, 0x20 no sd card encryption, 0x40 not supported.
     *
     * @param policy
     * @param ignoreUnsupportedPolicies
     * @return the bit field of failed policies
     */
    private synchronized int getPolicyInactiveReasons(@NonNull Context context, @NonNull Policy policy,
            boolean ignoreUnsupportedPolicies) {

        // Identity check against the shared constant that aggregatePolicies returns when no rows
        // exist.
        if (policy == Policy.NO_POLICY) {
            // No policy means there can be no requirements, so it's active
            return 0;
        }

        // Without an active, fully granted admin only bit 1 is returned, and none of the checks
        // below run.
        if (!isDeviceAdminActive()) {
            return 1;
        }

        int inactiveReasons = 0;

        // Check "minimum length"
        if (policy.mPasswordMinLength > 0) {
            // When platform password policy is unsupported, a required minimum length is reported
            // as not supported instead of being compared.
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                inactiveReasons |= 0x40;
            } else if (mDevicePolicyManager.getPasswordMinimumLength(mAdminComponent)
                    < policy.mPasswordMinLength) {
                // Example: a policy minimum of 6 against a device minimum of 4 sets bit 4.
                inactiveReasons |= 4;
            }
        }

        // Check "password complex characters"
        if (policy.mPasswordMode > 0) {
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                inactiveReasons |= 0x40;
            } else {
                // The configured quality is compared with the quality the policy maps to through
                // getDPManagerPasswordQuality.
                int quality =
                        mDevicePolicyManager.getPasswordQuality(mAdminComponent);
                if (quality < policy.getDPManagerPasswordQuality()) {
                    inactiveReasons |= 4;
                }
                // The current password is tested as well, so an old password that no longer meets
                // the set quality also sets bit 4.
                if (!mDevicePolicyManager.isActivePasswordSufficient()) {
                    inactiveReasons |= 4;
                }
            }
        }

        // check "max time to screen lock"
        if (policy.mMaxScreenLockTime > 0 && mDevicePolicyManager.getMaximumTimeToLock(mAdminComponent)
                > policy.mMaxScreenLockTime * 1000) {
            // The policy time is in seconds and the device value in milliseconds; a 300-second
            // policy against a device limit of 600000 ms sets bit 2.
            inactiveReasons |= 2;
        }

        // Check "max time to expired password"
        if (policy.mPasswordExpirationDays > 0) {
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                inactiveReasons |= 0x40;
            } else {
                long expirationDate =
                        mDevicePolicyManager.getPasswordExpirationTimeout(mAdminComponent);
                // A timeout of 0 means the device enforces no expiry, which fails any expiring
                // policy; a longer timeout than the policy's fails too.
                if (expirationDate == 0 ||
                        expirationDate > policy.getDPManagerPasswordExpirationTimeout()) {
                    inactiveReasons |= 4;
                }
                long currentDate =
                        mDevicePolicyManager.getPasswordExpiration(mAdminComponent);
                // getPasswordExpiration is an absolute time in milliseconds; any time before now
                // counts as expired.
                boolean isExpired = currentDate - System.currentTimeMillis() < 0;
                if (isExpired) {
                    inactiveReasons |= 4;
                    if (expirationDate != 0) {
                        // Bit 0x10 is added only when a timeout is actually set, so it never
                        // appears without bit 4.
                        inactiveReasons |= 0x10;
                    }
                }
            }
        }

        // Check "password recognition"
        if (policy.mPasswordHistory > 0 && mDevicePolicyManager.getPasswordHistoryLength(mAdminComponent)
                < policy.mPasswordHistory) {
            // Example: a policy history of 5 against a device history length of 3 sets bit 2.
            inactiveReasons |= 2;
        }

        // Check password complexity against the password quality
        if (policy.mPasswordComplexChars == 1) {
            // Complex-character levels map to minimum qualities: 1 needs numeric, 2 alphanumeric,
            // 3 or more complex; quality constants rise with strength, so a smaller device value
            // is weaker.
            int aggregated =
                    mDevicePolicyManager.getPasswordQuality(mAdminComponent);
            if (aggregated < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                inactiveReasons |= 4;
            }
        } else if (policy.mPasswordComplexChars == 2) {
            int aggregated =
                    mDevicePolicyManager.getPasswordQuality(mAdminComponent);
            if (aggregated < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                inactiveReasons |= 4;
            }
        } else if (policy.mPasswordComplexChars >= 3) {
            int aggregated =
                    mDevicePolicyManager.getPasswordQuality(mAdminComponent);
            if (aggregated < DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                inactiveReasons |= 4;
            }
        }

        // Simple passwords
        if (!policy.mAllowSimplePassword) {
            // only check configuration if supported
            if (!EnterprisePolicy.EnterprisePolicyItem.RESTRICT_SIMPLE_PASSWORD
                    .isSupported(context)) {
                // Enterprise items follow one pattern: an unsupported item sets 0x40, a supported
                // one compares the device setting and sets 4 or 2.
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicies
                    .isSimplePasswordRestricted(mAdminComponent)) {
                // A device that allows simple passwords while the policy forbids them is a
                // password mismatch, bit 4.
                inactiveReasons |= 4;
            }
        }

        // Camera
        if (policy.mDontAllowCamera) {
            // The camera check reuses the platform password-support test, matching
            // applyActivePolicies, which sets the camera only under the same condition.
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicyManager.getCameraDisabled(mAdminComponent)) {
                // A camera that is still enabled counts as a configuration mismatch, bit 2.
                inactiveReasons |= 2;
            }
        }

        // Wifi
        if (policy.mDisableWifi) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_WIFI.isSupported(context)) {
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicies.isWifiDisabled(mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // Bluetooth: the device must be at least as restricted as the policy
        if (policy.mBluetoothPermission > 0) {
            if (!EnterprisePolicy.EnterprisePolicyItem.BLUETOOTH_PERMISSIONS.isSupported(context)) {
                // Larger permission values are more restricted, so the device must be at least as
                // high as the policy.
                inactiveReasons |= 0x40;
            } else if (policy.mBluetoothPermission >
                    mDevicePolicies.getBluetoothPermission(mAdminComponent)) {
                // Example: policy value 2 against device value 1 sets bit 2; a device value of 2
                // or more passes.
                inactiveReasons |= 2;
            }
        }

        // Browser
        if (policy.mDisableBrowser) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_BROWSER.isSupported(context)) {
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicies
                    .isBrowserDisabled(mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // An empty list needs no support and sets no bit.
        if (!policy.mApplicationList.isEmpty()) {
            if (EnterprisePolicy.EnterprisePolicyItem.BLACK_AND_WHITE_LIST.isSupported(context)) {
                for (String packageName : policy.mApplicationList) {
                    // Each package must be on list type 0, the same list type applyActivePolicies
                    // fills.
                    if (!mDevicePolicies.isApplicationListed(mAdminComponent,
                            packageName, 0)) {
                        inactiveReasons |= 2;
                        // The first missing package sets bit 2 and ends the loop, since further
                        // packages cannot add anything.
                        break;
                    }
                }
            } else {
                inactiveReasons |= 0x40;
            }
        }

        // Check encryption
        if (policy.mRequireEncryption) {
            // Only inactive or unsupported encryption sets bit 8; an active or activating status
            // passes.
            switch (mDevicePolicyManager.getStorageEncryptionStatus()) {
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                    inactiveReasons |= 8;
                    break;
            }
        }

        // phone sd Card encryption
        if (policy.mRequireEncryptionExternal) {
            if (!EnterprisePolicy.EnterprisePolicyItem.ENCRYPTED_SDCARD.isSupported(context)) {
                inactiveReasons |= 0x40;
            } else if (mSecureStorage
                    .getSdcardEncryptionStatus() != 2) {
                // Any SD card encryption status other than 2 counts as not encrypted and sets
                // 0x20.
                inactiveReasons |= 0x20;
            }
        }

        // Tethering
        if (policy.mDisableTethering) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_TETHERING
                    .isSupported(context)) {
                inactiveReasons |= 0x40;
            } else {
                if (!mDevicePolicies
                        .isTetheringDisabled(mAdminComponent)) {
                    inactiveReasons |= 2;
                }
            }
        }
        // IR blaster
        if (policy.mDisableInfrared) {
            // Items without a typed DevicePolicies getter are reached by reflection, so a missing
            // method also counts as not supported.
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_INFRARED.isSupported(context) ||
                    !hasDevicePoliciesMethod("isInfraredDisabled")) {
                inactiveReasons |= 0x40;
            } else if (!invokeDevicePoliciesGetter("isInfraredDisabled", mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // Non-market apps
        if (policy.mDisableNonMarketApps1) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_NON_MARKET_APPS_1
                    .isSupported(context)) {
                inactiveReasons |= 0x40;
            } else {
                // Both non-market flags are compared with the same device getter, matching
                // applyActivePolicies, which sets one combined value.
                if (!mDevicePolicies
                        .isNonMarketAppsDisabled(mAdminComponent)) {
                    inactiveReasons |= 2;
                }
            }
        }
        if (policy.mDisableNonMarketApps2) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_NON_MARKET_APPS_2
                    .isSupported(context)) {
                inactiveReasons |= 0x40;
            } else {
                // Same device getter as the first non-market flag, so either flag fails when the
                // combined setting is off.
                if (!mDevicePolicies
                        .isNonMarketAppsDisabled(mAdminComponent)) {
                    inactiveReasons |= 2;

                }
            }
        }

        // Mounting external storage
        if (policy.mDisableMountingExternalStorage) {
            if (!EnterprisePolicy.EnterprisePolicyItem.MOUNTING_EXTERNAL_STORAGE
                    .isSupported(context)) {
                inactiveReasons |= 0x40;
            } else {
                if (!mDevicePolicies
                        .isMountingExternalStorageDisabled(mAdminComponent)) {
                    inactiveReasons |= 2;
                }
            }
        }

        // Local desktop sync
        if (policy.mDisableLocalDesktopSync) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_LOCAL_DESKTOP_SYNC
                    .isSupported(context) ||
                    !hasDevicePoliciesMethod("isLocalDesktopSyncDisabled")) {
                // Like the infrared check, a missing reflective getter is reported as not
                // supported.
                inactiveReasons |= 0x40;
            } else if (!invokeDevicePoliciesGetter("isLocalDesktopSyncDisabled", mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // Text messaging
        if (policy.mDisableTextMessaging) {
            // The condition is inverted compared with the blocks above, but the result is the
            // same: supported and present checks the device, otherwise 0x40.
            if (EnterprisePolicy.EnterprisePolicyItem.DISABLE_TEXT_MESSAGING
                    .isSupported(context) && hasDevicePoliciesMethod("isTextMessagingDisabled")) {
                if (!invokeDevicePoliciesGetter("isTextMessagingDisabled", mAdminComponent)) {
                    inactiveReasons |= 2;
                }
            } else {
                inactiveReasons |= 0x40;
            }
        }

        // POP/IMAP email
        if (policy.mDisablePopImapEmail) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_POP_IMAP_EMAIL.isSupported(context)) {
                // An unsupported POP/IMAP restriction counts as not supported, bit 0x40.
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicies.isPopImapEmailDisabled(mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // Consumer email
        if (policy.mDisableConsumerEmail) {
            if (!EnterprisePolicy.EnterprisePolicyItem.DISABLE_CONSUMER_EMAIL.isSupported(context)) {
                // An unsupported consumer-email restriction counts as not supported, bit 0x40.
                inactiveReasons |= 0x40;
            } else if (!mDevicePolicies.isConsumerEmailDisabled(mAdminComponent)) {
                inactiveReasons |= 2;
            }
        }

        // Drop the not-supported reason when unsupported policies are ignored
        if (ignoreUnsupportedPolicies) {
            // Only 0x40 is cleared; every other bit still makes the policy inactive.
            inactiveReasons &= ~0x40;
        }

        return inactiveReasons;
    }

    public synchronized void remoteWipe() {
        // The wipe is attempted only while the admin component is active; otherwise it just logs.
        if (mDevicePolicyManager.isAdminActive(mAdminComponent)) {
            mDevicePolicyManager.wipeData(1);
        } else {
            Elog.info(SecurityPolicy.class, "Could not remote wipe because not device admin.");
        }
    }

    /**
     * Clears the cached aggregate policy.
     *
     * @param accountId unused
     */
    public synchronized void invalidatePolicy(long accountId) {
        // The aggregate is rebuilt on the next getPolicy call; nothing is pushed to the device
        // here.
        mCachedPolicy = null;
    }

    /**
     * Puts the account on security hold and shows the security notification.
     *
     * @param accountId the id of the account that has requested policies
     */
    public synchronized void onPoliciesRequired(@NonNull Context context, long accountId) {
        // An unknown account id returns before any hold or notification.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return;
        }
        // policyKey 0 means the account has no stored policy, which is only logged.
        if (account.policyKey == 0) {
            String email = account.emailAddress;
            Elog.debug(SecurityPolicy.class, "policiesRequired for " + email + ": none");
        } else if (Elog.isDebugBuild()) {
            Policy policy = Policy.restorePolicyWithId(context, account.policyKey);
            if (policy == null) {
                Elog.wtf(SecurityPolicy.class, "No policy??");
            } else {
                String email = account.emailAddress;
                Elog.debug(SecurityPolicy.class, "policiesRequired for " + email + ": " + policy);
            }
        }
        // The hold is set whatever the logging above found.
        setAccountSecurity(context, account, true);
        NotificationController.getInstance(context).showSecurityNotification(context, account,
                false);
    }

    /**
     * Calling this function updates the account's policy and security flags.
     *
     * @param context Context used to do the work.
     * @param accountId The id of the account to set.
     * @param policy The policy to set.
     * @param policySetId The policy set ID used to identify the policy set on the server.
     * @param notify True to notify the user when the policies are not enforced.
     */
    public synchronized void setAccountPolicy(@NonNull Context context, long accountId, Policy policy,
            String policySetId, boolean notify) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) return;

        // Only a positive policyKey is looked up; other keys leave existingPolicy null.
        Policy existingPolicy = null;
        if (account.policyKey > 0) {
            existingPolicy = Policy.restorePolicyWithId(context, account.policyKey);
        }
        // A missing existing policy never counts as equal, so a new policy is always written for
        // an account without one.
        final boolean isPolicyEqual = existingPolicy != null && existingPolicy.equals(policy);

        // The database is touched only when the policy or its server set id differs; then the
        // aggregate is rebuilt and pushed to the device.
        if (!isPolicyEqual || !TextUtilities.stringOrNullEquals(policySetId, account.securitySyncKey)) {
            applyAccountPolicy(context, account, policy, policySetId);
            resetCachedPolicy(context);
        } else {
            Elog.info(SecurityPolicy.class, "setAccountPolicy; policy unchanged");
        }

        // See if the required policies are in force; if not, set the security hold
        boolean policiesActive = isPolicyActive(context, policy, account.ignoreUnsupportedPolicies());
        if (policiesActive) {
            NotificationController.getInstance(context)
                .cancelManagedAccountNotification(accountId);
        } else {
            // The hold state is read before setAccountSecurity below, so the notification fires
            // only when the account first enters the hold.
            if (!Account.isSecurityHold(context, account.id)) {
                if (notify) {
                    // The address is masked in non-debug builds before it goes to the log.
                    String emailAddress = Elog.maskIfNotDebug(account.emailAddress);
                    Elog.info(SecurityPolicy.class, "Notify policies for " + emailAddress
                                    + " are not being enforced.");
                    NotificationController.getInstance(context)
                        .showSecurityNotification(context, account, true);
                }
            }
        }

        // Inactive policies put the account on hold; active ones lift it and reset failed outbox
        // messages.
        setAccountSecurity(context, account, !policiesActive);
    }

    /**
     * Saves the recovery password through the SOMC or the platform device policy API.
     */
    public void setRecoveryPassword(@NonNull Context context, String pin) {
        // A null password throws at once, before any reflection runs.
        if (pin == null) {
            throw new NullPointerException("Recovery password must not be null");
        }

        // Both save paths require an active admin; otherwise only an error is logged.
        if (mDevicePolicyManager.isAdminActive(mAdminComponent)) {
            // The perform(String, Bundle) entry point is tried first and
            // saveRecoveryPassword(ComponentName, String, int) second; if neither exists nothing
            // is saved.
            if (ApiHelper.useSomcRecoveryPasswordApi()) {
                if (SomcRecoveryPasswordHelper.hasSomcMethod(
                        "perform", String.class, Bundle.class)) {
                    SomcRecoveryPasswordHelper.savePasswordViaSomc(context, mAdminComponent, pin);
                } else if (SomcRecoveryPasswordHelper.hasSomcMethod(
                        "saveRecoveryPassword", ComponentName.class, String.class, int.class)) {
                    SomcRecoveryPasswordHelper.saveRecoveryPasswordViaSomc(context, mAdminComponent, pin, Utility.getUserId(
                            context));
                }
            } else {
                // The platform route runs only if DevicePolicyManager has the saveRecoveryPassword
                // method, and otherwise saves nothing.
                if (RecoveryPasswordHelper.hasSaveRecoveryPasswordMethod(mDevicePolicyManager)) {
                    RecoveryPasswordHelper.saveRecoveryPassword(mDevicePolicyManager, mAdminComponent, pin, Utility.getUserId(context));
                }
            }
        } else {
            Elog.error(SecurityPolicy.class, "Unable to set recovery password since our admin component is not currently active.");
        }
    }

    /**
     * @return true if the policy is fully active on the device
     */
    public synchronized boolean isPolicyActive(@NonNull Context context, Policy policy,
            boolean ignoreUnsupportedPolicies) {
        // All checks run through getPolicyInactiveReasons; the logging below only reads the
        // result.
        int reasons = getPolicyInactiveReasons(context, policy, ignoreUnsupportedPolicies);
        if (Elog.isDebugBuild()) {
            StringBuilder sb = new StringBuilder("isPolicyActive for : ");
            sb.append(reasons == 0 ? "true" : "FALSE -> ");
            // Bit 0x10 has no label here but always comes with bit 4, so "password" covers it.
            if ((reasons & 1) != 0) {
                sb.append("no_admin ");
            }
            if ((reasons & 2) != 0) {
                sb.append("config ");
            }
            if ((reasons & 4) != 0) {
                sb.append("password ");
            }
            if ((reasons & 8) != 0) {
                sb.append("encryption ");
            }
            if ((reasons & 0x20) != 0) {
                sb.append("sdcard_encryption ");
            }
            if ((reasons & 0x40) != 0) {
                sb.append("not_supported ");
            }
            Elog.info(SecurityPolicy.class, sb.toString());
        }
        // Any remaining bit, including one without a label, makes the policy inactive.
        return reasons == 0;
    }

    /**
     * @return the aggregate policy of all accounts, computed once and cached
     */
    public synchronized Policy getPolicy(@NonNull Context context) {
        // Every caller shares the same cached object until invalidatePolicy or resetCachedPolicy
        // clears it.
        if (mCachedPolicy == null) {
            mCachedPolicy = aggregatePolicies(context);
        }
        return mCachedPolicy;
    }

    public void clearNotification(@NonNull Context context, long accountId) {
        // Cancels only the managed-account notification of this account.
        NotificationController.getInstance(context).cancelManagedAccountNotification(accountId);
    }

    /**
     * Shows the security notification of the account while it is on security hold, else
     * clears it.
     */
    public void showPolicyNotification(@NonNull Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        // A missing account or one not on hold both lead to clearing the notification.
        if (account != null && Account.isSecurityHold(context, accountId)) {
            NotificationController.getInstance(context).showSecurityNotification(context, account,
                    true);
        } else {
            clearNotification(context, accountId);
        }
    }

    /**
     * Check for the admin active and its policies granted.
     * @return Admin active and granted
     */
    public synchronized boolean isDeviceAdminActive() {
        boolean result = false;
        try {
            boolean grantedState = false;

            // Without platform password policy support only policy 7 must be granted; otherwise 6,
            // 8 and 7 must all be.
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                grantedState = isPolicyGranted(mDevicePolicyManager, 7);
            } else {
                grantedState = isPolicyGranted(mDevicePolicyManager, 6) &&
                        isPolicyGranted(mDevicePolicyManager, 8) &&
                        isPolicyGranted(mDevicePolicyManager, 7);
            }
            // hasGrantedPolicy throws SecurityException for an admin that is not active, which the
            // catch below turns into false.
            if (mDevicePolicyManager.isAdminActive(mAdminComponent) && grantedState) {
                result = true;
            }
        } catch (SecurityException e) {
            // The exception is printed and the result stays false.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @return true if POP/IMAP or consumer email is disabled on the device and the account
     * uses IMAP or POP3
     */
    public boolean isAccountProtocolRestricted(Context context, Account account) {
        //try to get others email apps restrictions of being pop/imap
        if (!isEmailPolicyDisabled(context)) {
            // When neither email restriction is on, no protocol is restricted.
            return false;
        } else {
            // The receive settings' protocol decides the restriction; a null HostAuth means none.
            HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
            if (recvAuth != null) {
                // Only IMAP and POP3 receive protocols are restricted; any other protocol returns
                // false.
                if (Protocol.isImap(context, recvAuth.mProtocol) ||
                        Protocol.isPop3(context, recvAuth.mProtocol)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lazily create a DevicePolicyManager.
     */
    @VisibleForTesting
    synchronized DevicePolicyManager getDevicePolicyManager(@NonNull Context context) {
        // Only the first call asks the system; later contexts are ignored.
        if (mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
        }
        return mDevicePolicyManager;
    }

    public ComponentName getAdminComponent() {
        return mAdminComponent;
    }

    /**
     * Recomputes and applies the aggregate policy, and clears the recovery password when it is
     * no longer required.
     */
    public synchronized void reducePolicies(@NonNull Context context) {
        Elog.debug(SecurityPolicy.class, "reducePolicies");
        // -1 is passed because invalidatePolicy ignores its argument.
        invalidatePolicy(-1);
        // Rebuilds the aggregate and pushes it, which also removes the admin when no policy rows
        // remain.
        applyActivePolicies(context);

        //check if recovery password needs to be reset.
        if (getRecoveryPasswordState(context) == 2) {
            setRecoveryPassword(context, "");
        }
    }

    /**
     * Get password_expiration_date from dpm and compare with current time
     * To see if the current password is expired.
     * @return if current password is expired.
     */
    public boolean isPasswordExpired() {
        // getPasswordExpiration is an absolute time in milliseconds.
        long passwordExpirationDate = mDevicePolicyManager.getPasswordExpiration(mAdminComponent);
        // Subtracting now gives the time left; a negative value means the password has expired.
        return passwordExpirationDate - System.currentTimeMillis() < 0;
    }

    public void applyActivePolicies(@NonNull Context context) {
        // Start with the basics.
        Policy aggregate = getPolicy(context);
        // With no policy rows left, removing the admin is the only step taken.
        if (aggregate == Policy.NO_POLICY) {
            Elog.debug(SecurityPolicy.class, "setActivePolicies: none, remove admin");
            mDevicePolicyManager.removeActiveAdmin(mAdminComponent);
        } else {
            // Setting policies needs an active admin with its grants, so otherwise this returns
            // without change.
            if (!isDeviceAdminActive()) return;
            Elog.debug(SecurityPolicy.class, "setActivePolicies: " + aggregate);

            if (!ApiHelper.isPasswordPolicyUnsupported()) {
                // Camera, password quality, minimum length and expiry timeout are set only when
                // platform password policy is supported, the same test getPolicyInactiveReasons
                // uses.
                mDevicePolicyManager.setCameraDisabled(mAdminComponent, aggregate.mDontAllowCamera);
                mDevicePolicyManager.setPasswordQuality(mAdminComponent, aggregate.getDPManagerPasswordQuality());
                mDevicePolicyManager.setPasswordMinimumLength(mAdminComponent, aggregate.mPasswordMinLength);
                mDevicePolicyManager.setPasswordExpirationTimeout(mAdminComponent, aggregate.getDPManagerPasswordExpirationTimeout());
            }

            // Seconds become milliseconds; an aggregate of 0 passes 0, which DevicePolicyManager
            // treats as no limit.
            mDevicePolicyManager.setMaximumTimeToLock(mAdminComponent, aggregate.mMaxScreenLockTime * 1000);

            // An aggregate of 0 likewise means no failed-attempt wipe.
            mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mAdminComponent,
                    aggregate.mPasswordMaxFails);
            mDevicePolicyManager.setPasswordHistoryLength(mAdminComponent, aggregate.mPasswordHistory);
            // Level 4 or more also requires at least one lower-case and one upper-case letter;
            // lower levels leave those minimums as they are.
            if (aggregate.mPasswordComplexChars >= 4) {
                mDevicePolicyManager.setPasswordMinimumLowerCase(mAdminComponent, 1);
                mDevicePolicyManager.setPasswordMinimumUpperCase(mAdminComponent, 1);
            }
            //Set Enterprise Policies below
            //Simple password
            if (EnterprisePolicy.EnterprisePolicyItem.RESTRICT_SIMPLE_PASSWORD
                    .isSupported(context)) {
                // The policy stores whether simple passwords are allowed, so the device flag is
                // its negation.
                mDevicePolicies.setSimplePasswordRestricted(mAdminComponent,
                        !aggregate.mAllowSimplePassword);
            }
            if (EnterprisePolicy.EnterprisePolicyItem.DISABLE_WIFI
                    .isSupported(context)) {
                mDevicePolicies.setWifiDisabled(mAdminComponent, aggregate.mDisableWifi);
            }
            //Bluetooth
            if (EnterprisePolicy.EnterprisePolicyItem.BLUETOOTH_PERMISSIONS
                    .isSupported(context)) {
                mDevicePolicies.setBluetoothPermission(mAdminComponent, aggregate.mBluetoothPermission);
            }
            //Mounting external storage
            if(EnterprisePolicy.EnterprisePolicyItem.MOUNTING_EXTERNAL_STORAGE
                    .isSupported(context)) {
                mDevicePolicies.setMountingExternalStorageDisabled(mAdminComponent,
                        aggregate.mDisableMountingExternalStorage);
            }
            // Storage encryption is requested without a support test; getPolicyInactiveReasons
            // reports an unsupported status as bit 8.
            mDevicePolicyManager.setStorageEncryption(mAdminComponent, aggregate.mRequireEncryption);
            //Sd card encryption
            if (EnterprisePolicy.EnterprisePolicyItem.ENCRYPTED_SDCARD
                    .isSupported(context)) {
                mSecureStorage.setSdcardEncryption(mAdminComponent, aggregate.mRequireEncryptionExternal);
            }
            // Black and White list
            if (EnterprisePolicy.EnterprisePolicyItem.BLACK_AND_WHITE_LIST
                    .isSupported(context)) {
                // Unless isAppListManagedExternally reports the list as managed elsewhere, it is
                // emptied first, so the add near the end leaves exactly the aggregate's packages.
                if (!Utility.isAppListManagedExternally(context)) {
                    mDevicePolicies.removeAllApplicationsFromList(
                            mAdminComponent, 0);
                }
            }
            // Browser enable/disable
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_BROWSER.isSupported(context)) {
                mDevicePolicies.setBrowserDisabled(
                    mAdminComponent, aggregate.mDisableBrowser);
            }
            // Tethering enable/disable
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_TETHERING.isSupported(context)) {
                mDevicePolicies.setTetheringDisabled(
                    mAdminComponent, aggregate.mDisableTethering);
            }
            // Non-market apps
            if (EnterprisePolicy.EnterprisePolicyItem.DISABLE_NON_MARKET_APPS_1
                    .isSupported(context) &&
                    EnterprisePolicy.EnterprisePolicyItem.DISABLE_NON_MARKET_APPS_2
                    .isSupported(context)) {
                // Both items must be supported, and one combined value is set from either flag.
                mDevicePolicies.setNonMarketAppsDisabled(
                    mAdminComponent, aggregate.mDisableNonMarketApps1 || aggregate.mDisableNonMarketApps2);
            }
            // IR blaster enable/disable
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_INFRARED.isSupported(context) &&
                    hasDevicePoliciesMethod("setInfraredDisabled")) {
                // Set through reflection, and only when the DevicePolicies method exists, as its
                // check does.
                invokeDevicePoliciesSetter("setInfraredDisabled", mAdminComponent, aggregate.mDisableInfrared);
            }
            // Local desktop sync enable/disable
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_LOCAL_DESKTOP_SYNC.isSupported(context) &&
                    hasDevicePoliciesMethod("setLocalDesktopSyncDisabled")) {
                // Same reflective path as infrared, guarded the same way.
                invokeDevicePoliciesSetter("setLocalDesktopSyncDisabled", mAdminComponent, aggregate.mDisableLocalDesktopSync);
            }
            // Text message enable/disable
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_TEXT_MESSAGING.isSupported(context) &&
                    hasDevicePoliciesMethod("setTextMessagingDisabled")) {
                // Same reflective path, guarded by both support and method presence.
                invokeDevicePoliciesSetter("setTextMessagingDisabled", mAdminComponent, aggregate.mDisableTextMessaging);
            }
            // Disable consumer email
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_CONSUMER_EMAIL.isSupported(context)) {
                mDevicePolicies.setConsumerEmailDisabled(mAdminComponent,
                        aggregate.mDisableConsumerEmail);
            }
            // Disable POP/IMAP email
            if (EnterprisePolicy.EnterprisePolicyItem
                    .DISABLE_POP_IMAP_EMAIL.isSupported(context)) {
                mDevicePolicies.setPopImapEmailDisabled(mAdminComponent,
                        aggregate.mDisablePopImapEmail);
            }
            // Apps black or white list
            if (EnterprisePolicy.EnterprisePolicyItem.BLACK_AND_WHITE_LIST
                    .isSupported(context)) {
                // Nothing is added for an empty list; list type 0 matches the removal and the
                // checks.
                if (!aggregate.mApplicationList.isEmpty()) {
                    mDevicePolicies.addApplicationsToList(mAdminComponent,
                            aggregate.mApplicationList.toArray(new String[]{}), 0);
                }
            }
        }
    }

    /**
     * Deletes all accounts that have a security policy.
     */
    @VisibleForTesting
    void removeSecuredAccounts(Context context) {
        // The selection picks only accounts that carry a policy.
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                EmailContent.ID_PROJECTION, "policyKey IS NOT NULL AND policyKey!=0", null, null);
        // A null cursor returns early, before the cached aggregate is invalidated.
        if (c == null) {
            return;
        }
        try {
            int totalRecords = c.getCount();
            Elog.warn(SecurityPolicy.class,
                    "Email administration disabled; deleting " + totalRecords + " secured account(s)");
            while (c.moveToNext()) {
                // Get the item id here
                long acctId = c.getLong(0);

                // Each account is deleted synchronously through the controller before the next row
                // is read.
                Controller.getInstance(context).deleteAccountSync(context, acctId);
            }
        } finally {
            c.close();
        }

        // Clearing the cache makes the next getPolicy read the policy rows again.
        invalidatePolicy(-1);
    }

    /**
     * @return 2 if no recovery password is required, 0 if one is required but not saved yet,
     * 1 otherwise
     */
    public int getRecoveryPasswordState(@NonNull Context context) {
        Policy policy = getPolicy(context);
        // An inactive admin skips every check and falls to state 1.
        if (mDevicePolicyManager.isAdminActive(mAdminComponent)) {
            // No recovery requirement in the aggregate gives state 2, which reducePolicies uses to
            // clear the saved password.
            if (!policy.mRequireRecoveryPassword) {
                return 2;
            }

            // Somc route: a missing check method is not a failure, so with neither check available
            // the state is 1.
            if(ApiHelper.useSomcRecoveryPasswordApi()) {
                if (SomcRecoveryPasswordHelper.hasSomcMethod(
                        "perform", String.class, Bundle.class)) {
                    if (!SomcRecoveryPasswordHelper.isRecoveryPasswordSavedViaSomc(context)) {
                        return 0;
                    }
                }
                else if (SomcRecoveryPasswordHelper.hasSomcMethod(
                        "isRecoveryPasswordSaved", ComponentName.class, int.class)) {
                    if (!SomcRecoveryPasswordHelper.isRecoveryPasswordSavedBySomc(context, mAdminComponent, Utility.getUserId(context))) {
                        return 0;
                    }
                }
                return 1;
            }
            else {
                // isRecoveryPasswordSaved only tests that the platform method exists;
                // checkRecoveryPasswordSaved calls it, and without the method the state is 1.
                if (RecoveryPasswordHelper.isRecoveryPasswordSaved(mDevicePolicyManager)) {
                    if (!RecoveryPasswordHelper.checkRecoveryPasswordSaved(mDevicePolicyManager,
                            mAdminComponent,
                            Utility.getUserId(context))) {
                        return 0;
                    }
                }
                return 1;
            }
        }
        else {
            // An inactive admin reports 1 whatever the policy says.
            return 1;
        }
    }

    public boolean isEmailPolicyDisabled(Context context) {
        // A new DevicePolicies is created on each call rather than using mDevicePolicies.
        DevicePolicies devicePolicies = createDevicePolicies(context);
        boolean popImapSupported = EnterprisePolicy.EnterprisePolicyItem.DISABLE_POP_IMAP_EMAIL.isSupported(
                context);
        boolean consumerSupported = EnterprisePolicy.EnterprisePolicyItem.DISABLE_CONSUMER_EMAIL.isSupported(
                context);

        // These queries pass null instead of mAdminComponent.
        boolean popImapDisabled = popImapSupported && devicePolicies.isPopImapEmailDisabled(
                null);

        // The consumer check runs only when the POP/IMAP restriction is not on.
        return popImapDisabled
                || (consumerSupported && devicePolicies.isConsumerEmailDisabled(null));
    }

    /**
     * Receives device-admin callbacks and forwards each as the numeric code that handlePolicyEvent
     * switches on.
     */
    public static class PolicyAdmin extends DeviceAdminReceiver {
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            // The returned text is what the system shows the user who asks to disable this admin.
            return context.getString(R.string.disable_admin_warning);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            // Enterprise policies are released first, and only where supported.
            if (EnterprisePolicy.EnterprisePolicyItem.RELEASE_POLICIES.isSupported(context)) {
                ComponentName componentName = new ComponentName(context, PolicyAdmin.class);
                DevicePolicies devicePolicies = createDevicePolicies(context);
                try {
                    // A SecurityException is logged and does not stop code 2 from being sent.
                    devicePolicies.releasePolicies(componentName);
                } catch (SecurityException e) {
                    Elog.wtfFormatted(SecurityPolicy.class,
                            "Exception while trying to release account policies. %s", e);
                }
            }
            // Code 2 leads, through handlePolicyEvent, to deletion of the accounts that carry a
            // policy.
            EmailBroadcastProcessor.sendDevicePolicyCode(context, 2);
        }

        @Override
        public void onEnabled(Context context, Intent intent) {
            // Code 1 reaches the enabled case, which changes nothing further.
            EmailBroadcastProcessor.sendDevicePolicyCode(context, 1);
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            // Code 3 lifts all security holds and restarts the password expiry clock.
            EmailBroadcastProcessor.sendDevicePolicyCode(context, 3);
        }

        @Override
        public void onPasswordExpiring(Context context, Intent intent) {
            // Code 4 leads to a warning or a security hold, depending on whether the password has
            // expired.
            EmailBroadcastProcessor.sendDevicePolicyCode(context, 4);
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
            // Only the named recovery-password action produces code 5; other password successes
            // are ignored.
            if ("com.sonyericsson.app.action.ACTION_RECOVERY_PASSWORD_SUCCEEDED".equals(intent.getAction())) {
                EmailBroadcastProcessor.sendDevicePolicyCode(context, 5);
            }
        }
    }

    /**
     * Reaches optional DevicePolicyManager methods by reflection, with exact parameter types so
     * overloads cannot match.
     */
    private static class RecoveryPasswordHelper {
        public static boolean hasSaveRecoveryPasswordMethod (Object dpm) {
            // The parameter list ComponentName, String, int must match the method invoked by
            // saveRecoveryPassword below.
            return ReflectionsHelper.hasMethod(dpm, "saveRecoveryPassword", new Class[]{
                    ComponentName.class,
                    String.class,
                    int.class});
        }

        public static void saveRecoveryPassword(Object dpm, ComponentName componentName, String password, int userId) {
            ReflectionsHelper.invokeMethod(dpm, "saveRecoveryPassword", new Class[] {
                ComponentName.class,
                String.class,
                int.class }, new Object[] {
                    componentName,
                    password,
                    userId });
        }

        public static boolean isRecoveryPasswordSaved(Object dpm) {
            // Despite its name this only tests that the method exists; checkRecoveryPasswordSaved
            // performs the call.
            return ReflectionsHelper.hasMethod(dpm, "isRecoveryPasswordSaved", new Class[] {
                    ComponentName.class,
                    int.class });
        }

        public static boolean checkRecoveryPasswordSaved(Object dpm, ComponentName componentName, int userId) {
            // The result is cast to Boolean and unboxed.
            return (Boolean) ReflectionsHelper.invokeMethod(dpm, "isRecoveryPasswordSaved",
                    new Class[]{
                            ComponentName.class,
                            int.class },
                    new Object[]{
                            componentName,
                            userId});
        }
    }

    private static class SomcRecoveryPasswordHelper {
        public static boolean hasSomcMethod(String method, Class<?>... params) {
            // The class is looked up by name, so this code needs no compile-time dependency on it.
            String className = "com.velnenor.enterprise.admin.SomcDevicePolicyManager";
            try {
                Class cls = Class.forName(className);
                // getDeclaredMethod needs the exact parameter types given by the caller.
                cls.getDeclaredMethod(method, params);
                return true;
            } catch (Exception e) {
                // Any failure, including a missing class, is logged and reported as false.
                Elog.warnFormatted(ReflectionsHelper.class, "Method %s not found in %s", method, className);
                return false;
            }
        }

        private static Bundle invokePerform(Context context, String action, Bundle params){
            try {
                Class<?> clsManager = Class.forName("com.velnenor.enterprise.admin.SomcDevicePolicyManager");
                // The instance comes from the static create factory, not from a constructor.
                Object instance = createSomcManager(context);

                Method performMethod = clsManager.getDeclaredMethod("perform", String.class, Bundle.class);
                // setAccessible lets a non-public declared method be called.
                performMethod.setAccessible(true);

                // The reply Bundle is returned as is; reflection failures below return null.
                return (Bundle)performMethod.invoke(instance, action, params);
            } catch (ClassNotFoundException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Class not found: %s", "com.velnenor.enterprise.admin.SomcDevicePolicyManager");
            } catch (NoSuchMethodException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Method %s not found.", "isRecoveryPasswordSaved");
            } catch (InvocationTargetException e) {
                Elog.warn(ReflectionsHelper.class, "InvocationTargetException is thrown:" + e);
            } catch (IllegalAccessException e) {
                Elog.warn(ReflectionsHelper.class, "IllegalAccessException is thrown: " + e);
            }
            return null;
        }

        public static void savePasswordViaSomc(Context context, ComponentName componentName, String password) {
            Bundle somcParams = new Bundle();
            // The subaction selects saving within the "recovery-password" action; the admin
            // component travels as a parcelable.
            somcParams.putString("subaction", "save-recovery-password");
            somcParams.putString("password", password);
            somcParams.putParcelable("admin", componentName);
            // The reply Bundle is ignored, so a failed save is not reported to the caller.
            invokePerform(context, "recovery-password", somcParams);
        }

        public static void saveRecoveryPasswordViaSomc(Context context, ComponentName componentName,
                String password, int flags) {
            try {
                Class<?> clsManager = Class.forName("com.velnenor.enterprise.admin.SomcDevicePolicyManager");
                // Built the same way as in invokePerform.
                Object instance = createSomcManager(context);

                Method performMethod = clsManager.getDeclaredMethod("saveRecoveryPassword", ComponentName.class, String.class,
                        int.class);
                performMethod.setAccessible(true);

                // The user id from setRecoveryPassword is passed as the int argument.
                performMethod.invoke(instance, componentName, password, flags);
            } catch (ClassNotFoundException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Class not found: %s", "com.velnenor.enterprise.admin.SomcDevicePolicyManager");
            } catch (NoSuchMethodException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Method %s not found.", "isRecoveryPasswordSaved");
            } catch (InvocationTargetException e) {
                Elog.warn(ReflectionsHelper.class, "InvocationTargetException is thrown:" + e);
            } catch (IllegalAccessException e) {
                Elog.warn(ReflectionsHelper.class, "IllegalAccessException is thrown: " + e);
            }
        }

        public static boolean isRecoveryPasswordSavedViaSomc(Context context) {
            Bundle somcParam = new Bundle();
            somcParam.putString("subaction", "is-recovery-password-saved");
            // The same "recovery-password" action with a query subaction; the answer is read from
            // "result".
            Bundle bundle = (Bundle)invokePerform(context, "recovery-password", somcParam);
            if(bundle != null) {
                return bundle.getBoolean("result");
            }
            // A null reply, such as a reflection failure, counts as not saved.
            return false;
        }

        public static boolean isRecoveryPasswordSavedBySomc(Context context, ComponentName admin, int flags) {
            try {
                Class<?> clsManager = Class.forName("com.velnenor.enterprise.admin.SomcDevicePolicyManager");
                Object instance = createSomcManager(context);

                Method myMethod = clsManager.getDeclaredMethod("isRecoveryPasswordSaved", ComponentName.class,
                        int.class);
                myMethod.setAccessible(true);

                // The Boolean result is unboxed; a failure in the catches below returns false.
                return (Boolean)myMethod.invoke(instance, admin, flags);
            } catch (ClassNotFoundException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Class not found: %s", "com.velnenor.enterprise.admin.SomcDevicePolicyManager");
            } catch (NoSuchMethodException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Method %s not found.", "isRecoveryPasswordSaved");
            } catch (InvocationTargetException e) {
                Elog.warn(ReflectionsHelper.class, "InvocationTargetException is thrown:" + e);
            } catch (IllegalAccessException e) {
                Elog.warn(ReflectionsHelper.class, "IllegalAccessException is thrown: " + e);
            }
            return false;
        }

        public static Object createSomcManager(Context context) {
            try {
                Class<?> clsManager = Class.forName("com.velnenor.enterprise.admin.SomcDevicePolicyManager");
                Method myMethod = clsManager.getDeclaredMethod("create", Context.class, Handler.class);
                // create is static, so it is invoked with a null target, and a null Handler is
                // passed.
                return myMethod.invoke(null, context, null);
            } catch (ClassNotFoundException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Class not found: %s", "SomcDevicePolicyManager");
            } catch (NoSuchMethodException e) {
                Elog.warnFormatted(ReflectionsHelper.class, "Method %s not found.", "isRecoveryPasswordSaved");
            } catch (InvocationTargetException e) {
                Elog.warn(ReflectionsHelper.class, "InvocationTargetException is thrown:" + e);
            } catch (IllegalAccessException e) {
                Elog.warn(ReflectionsHelper.class, "IllegalAccessException is thrown: " + e);
            }
            // Any reflection failure returns null, which the callers then use as the target
            // instance.
            return null;
        }
    }
}
