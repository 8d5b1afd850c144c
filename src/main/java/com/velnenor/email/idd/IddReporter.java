/*
 * Reports app usage events to the Idd service. getInstance lazily builds one shared reporter.
 * reportAsync runs reportEvent as an EmailAsyncTask. reportEvent drops the event if ShouldSendData
 * found no static addAppDataJSON method. Otherwise it turns the event into JSON with its type, the
 * device model and its parameters, and passes that to IddSender together with fixed package and
 * version values.
 */
package com.velnenor.email.idd;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reporter that sends application data events to Idd.
 */
public class IddReporter {
    /** Tag used by this class. */
    private static final String TAG = "IddReporter";

    /**
     * Created on the first getInstance call. The class lock ensures that concurrent first calls
     * build only one reporter.
     */
    private static IddReporter instance;
    private final String packageName;
    private final String versionName;
    private final int versionCode;
    private final IddSender sender;
    private final ShouldSendData shouldSendData;
    static boolean enabled;

    /**
     * Lets tests supply a stub availability check and a stub sender in place of the real Idd API.
     */
    @VisibleForTesting
    IddReporter(ShouldSendData shouldSendData, IddSender sender) {
        this.sender = sender;
        this.packageName = "com.velnenor.email";
        this.versionName = "15.0.A.1.20";
        this.versionCode = 31458324;
        this.shouldSendData = shouldSendData;
    }
    public static synchronized IddReporter getInstance() {
        if (instance == null) {
            instance = new IddReporter(new ShouldSendData(), new IddSender());
        }
        return instance;
    }

    @NonNull
    @VisibleForTesting
    static JSONObject toJson(IddEvent event) {
        Map<String, Object> result = new LinkedHashMap<>();
        // A null type throws NullPointerException here. Event parameters are added last, so a
        // parameter named type or device_model replaces those values.
        result.put("type", Preconditions.checkNotNull(event.getType()));
        result.put("device_model", Build.DEVICE);
        result.putAll(event.getParameters());
        return new JSONObject(result);
    }

    private void reportEvent(IddEvent event) {
        // This check comes first, so when Idd is absent no JSON is built and the sender never
        // touches the Idd class.
        if (!shouldSendData.getShouldSend()) {
            return;
        }
        JSONObject json = toJson(event);
        // Report to idd
        sender.sendAppData(packageName,
                           versionName,
                           versionCode,
                           json);

    }

    /**
     * Report one appData in background
     */
    public EmailAsyncTask<Void, Void, Void> reportAsync(IddEvent event) {
        return EmailAsyncTask.runAsync(() -> IddReporter.this.reportEvent(event));
    }

    @VisibleForTesting
    public static class ShouldSendData {
        /**
         * Evaluated once, by reflection, when the instance is constructed. The shared reporter
         * therefore probes for Idd only once.
         */
        private final boolean shouldSend = checkIddAvailable();

        private boolean checkIddAvailable() {
            try {
                // Only a missing class is caught. A class without a public static addAppDataJSON
                // method also ends in false.
                for (Method method : Class.forName("com.sonyericsson.idd.api.Idd").getMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getName().equals("addAppDataJSON")) {
                        return true;
                    }
                }
            } catch (ClassNotFoundException exception) {
                // Ignore, but make sure addAppDataJSON is not called
                Elog.printErrorWithTag(TAG, "iddClassExists: False");
            }
            return false;
        }

        public boolean getShouldSend() {
            return shouldSend;
        }

        @Override
        public String toString() {
            return "ShouldSendData{" + "mShouldSend=" + shouldSend + " report_usage=" + true + '}';
        }
    }

    @Override
    public String toString() {
        return "IddReporter{\n mShouldSendData=" + shouldSendData.getShouldSend() + ",\n" +
                " mPackageName='" + packageName + "'" + ",\n mVersionName='" + versionName
                + "'" + ",\n mVersionCode=" + versionCode + "\n}";
    }
}
