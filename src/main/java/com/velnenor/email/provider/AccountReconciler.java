package com.velnenor.email.provider;

import android.accounts.AccountManager;
import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.emailcommon.provider.Account;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the email accounts in step with the Android accounts: an email account whose Android
 * account (named by its address) was removed is deleted with its data.
 */
public class AccountReconciler {
    /** Set while an account is being created, before its Android account exists. */
    public static volatile boolean sSuspended;
    /** Set while the backup agent reads the accounts. */
    public static volatile boolean backupInProgress;

    /** True if an email account with the address exists. */
    public static boolean accountExists(Context context, String emailAddress) {
        return Account.findByEmailAddress(context, emailAddress) != null;
    }

    public static void reconcileAccounts(Context context) {
        if (sSuspended || backupInProgress) {
            return;
        }
        Set<String> names = new HashSet<String>();
        for (android.accounts.Account a : AccountManager.get(context).getAccounts()) {
            names.add(a.name.toLowerCase());
        }
        for (Account account : Account.loadAllAccounts(context)) {
            // An account still being set up has no Android account yet (flag 0x10).
            if ((account.flags & 0x10) == 0 && account.emailAddress != null
                    && !names.contains(account.emailAddress.toLowerCase())) {
                Controller.getInstance(context).deleteAccountSync(context, account.id);
            }
        }
    }
}
