package com.velnenor.email.provider;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Asks the backup service to back up the accounts (EmailBackupAgent) after they changed.
 */
public class AccountBackupRestore {
    public static void backup(Context context) {
        new BackupManager(context).dataChanged();
    }
}
