package com.velnenor.exchange.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.exchange.service.TaskSyncAdapterService;
import com.velnenor.mail.log.Elog;

/**
 * Tasks sync support: the tasks provider belongs to another app, so the tasks sync adapter is
 * enabled only while that provider is installed.
 */
public class TaskUtilities {
    public static final String TASKS_AUTHORITY = "com.velnenor.tasks.provider";

    /** Enables or disables the tasks sync adapter to match the installed provider. */
    public static void init(Context context) {
        setTaskSyncEnabled(context, isTaskProviderAvailable(context));
    }

    /** Whether the tasks provider is installed. */
    public static boolean isTaskProviderAvailable(Context context) {
        return context.getPackageManager().resolveContentProvider(TASKS_AUTHORITY, 0) != null;
    }

    /** Whether tasks can be synced: the provider is installed. */
    public static boolean isTasksSupported(Context context) {
        return isTaskProviderAvailable(context);
    }

    /** Enables or disables the tasks sync adapter service. */
    public static void setTaskSyncEnabled(Context context, boolean enabled) {
        ComponentName component = new ComponentName(context, TaskSyncAdapterService.class);
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            context.getPackageManager().setComponentEnabledSetting(component, state,
                    PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            Elog.error(TaskUtilities.class, "Tasks sync adapter not declared: " + e);
        }
    }

    /**
     * Requests a folder sync of every Exchange account while tasks are supported, so that task
     * folders that the server holds get their mailboxes.
     */
    public static void requestFolderSync(Context context) {
        if (!isTasksSupported(context)) {
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(
                "com.velnenor.exchange");
        for (Account account : accounts) {
            Bundle extras = new Bundle(2);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean("__account_only__", true);
            ContentResolver.requestSync(account, EmailContent.AUTHORITY, extras);
        }
    }
}
