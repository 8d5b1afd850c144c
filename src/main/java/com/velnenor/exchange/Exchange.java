/*
 * Sets up the ActiveSync components. A static block starts logging when the class loads. Then
 * initialize prepares email content, the temp directory, log management, the service manager, a
 * package receiver and task utilities, in that order.
 */
package com.velnenor.exchange;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.emailcommon.TempDirectory;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.exchange.service.ServiceManager;
import com.velnenor.exchange.utility.EasLogManager;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;

/**
 * Initialization of ActiveSync specific things is performed here
 */
public class Exchange {

    static {
        // Runs once at class load, so logging is ready before initialize is called.
        Elog.initialize("SomcEas", Exchange.class.getPackage().getName());
    }

    /**
     * Initializes the ActiveSync components.
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        EmailContent.init(context);
        TempDirectory.setTempDirectory(context);
        EasLogManager.init(context);
        // Initialize the service manager
        ServiceManager.getInstance(context);
        registerPackageReceiver(context);
        TaskUtilities.init(context);
    }

    private static void registerPackageReceiver(Context context) {
        IntentFilter packageIntentFilter = new IntentFilter();
        // With the literal match on the tasks package, the receiver hears only when that package
        // is added or removed.
        packageIntentFilter.addDataScheme("package");
        packageIntentFilter.addDataSchemeSpecificPart("com.velnenor.tasks", 0);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        context.registerReceiver(new ExchangeBroadcastReceiver(), packageIntentFilter);
    }
}
