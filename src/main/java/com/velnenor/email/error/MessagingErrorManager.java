package com.velnenor.email.error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.mail.log.Elog;

/**
 * Messaging error manager.
 * Receives messaging errors and handles them accordingly.
 */
public class MessagingErrorManager {

    /**
     * Created lazily by the synchronized getInstance, so at most one exists per process.
     */
    private static MessagingErrorManager instance;

    /**
     * Volatile so that unsynchronized reads see the latest assignment.
     */
    private volatile MessagingErrorEvent lastErrorEvent;
    private volatile ErrorManagerCallbackWrapper callbackWrapper;

    public interface ErrorManagerCallback {

        /**
         * Notifies the application of an event.
         *
         * @param event the event.
         */
        void onErrorEvent(MessagingErrorEvent event);

        /**
         * Notifies the application of an event.
         *
         * @param event event.
         * @param flag flag passed along with the event.
         */
        void onErrorEventWithFlag(MessagingErrorEvent event, boolean flag);

        /**
         * Called when the error banner is dismissed.
         */
        void onDismissed();
    }

    private MessagingErrorManager(@NonNull Context context) {
        // The singleton outlives any Activity, so it keeps and registers only the application
        // context. The constructor runs once, so the receiver is registered once per process.
        context = context.getApplicationContext();

        // Register airplane mode receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // Broadcasts without extras are ignored, and a missing "state" extra reads as off.
                boolean isOn = bundle.getBoolean("state");
                onAirplaneModeChanged(context, isOn);
            }
        }, filter);
    }

    /**
     * Returns an instance of this class.
     */
    public static synchronized MessagingErrorManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessagingErrorManager(context);
        }
        return instance;
    }

    /**
     * Overrides any error with airplane mode if it's turned on.
     *
     * @param context Any context.
     * @param exception Existing exception.
     * @return User friendly exception.
     */
    private MessagingException overrideForAirplaneMode(@NonNull Context context,
            MessagingException exception) {
        // While airplane mode is on, the reported exception is discarded and replaced by the
        // airplane one.
        if (EmailConnectivityManager.isAirplaneModeOn(context)) {
            return new MessagingException(MessagingException.IOERROR_DUE_TO_AIRPLANE_MODE);
        }
        return exception;
    }

    /**
     * Request the application to display the exception message.
     *
     * @param context Any context.
     * @param eventWrapper Throwable object to display.
     * @param showError flag passed on to the callback.
     */
    private void handleErrorEvent(@NonNull Context context,
            MessagingErrorEvent eventWrapper, boolean showError) {
        // Airplane mode errors are only shown when the airplane banner should be displayed.
        if (eventWrapper.getException().getExceptionType()
                != MessagingException.IOERROR_DUE_TO_AIRPLANE_MODE
                || shouldShowAirplaneBanner(context)) {
            notifyErrorEventWithFlag(eventWrapper, showError);
        }
    }

    private static void savePreferenceBoolean(Context context, String name, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "com.velnenor.email_preferences", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(name, value).apply();
    }

    /**
     * Call this method when airplane mode changes.
     * @param context Any context.
     * @param isOn True if airplane mode is turned on.
     */
    public static void onAirplaneModeChanged(Context context, boolean isOn) {
        // The mode is stored first so that shouldShowAirplaneBanner sees it on the next report.
        savePreferenceBoolean(context, "error_is_airplane_mode_enabled", isOn);
        if (!isOn) {
            // Turning airplane mode off dismisses the banner. It also re-arms the banner, so the
            // next time the mode is switched on the banner shows again even if the user had
            // cleared it.
            MessagingErrorManager.getInstance(context).notifyDismissed();
            // Automatically enable the airplane banner again.
            savePreferenceBoolean(context, "error_display_airplane_banner", true);
        }
    }

    /**
     * Send error event to error publishers.
     *
     * @param eventWrapper Event wrapper.
     */
    private void notifyErrorEvent(MessagingErrorEvent eventWrapper) {
        // Copied into a local so that the null check and the call use the same object even if
        // detachCallback clears the field in between.
        ErrorManagerCallback callback = callbackWrapper;
        if (callback != null) {
            callback.onErrorEvent(eventWrapper);
        }
    }

    /**
     * Send error event, with additional flag, to error publishers.
     *
     * @param eventWrapper Event wrapper.
     * @param showError flag passed on to the callback.
     */
    private void notifyErrorEventWithFlag(MessagingErrorEvent eventWrapper,
            boolean showError) {
        ErrorManagerCallback callback = callbackWrapper;
        if (callback != null) {
            callback.onErrorEventWithFlag(eventWrapper, showError);
        }
    }

    /**
     * Hides the airplane banner until airplane mode is next turned off.
     */
    public static void clearAirplaneBanner(Context context) {
        savePreferenceBoolean(context, "error_display_airplane_banner", false);
    }

    /**
     * Checks if the application should display the exception.
     *
     * @param errorEvent the exception wrapper.
     * @param showError result used when the error is neither recoverable nor of medium severity.
     */
    private boolean shouldDisplayError(MessagingErrorEvent errorEvent,
                                       boolean showError) {

        // Always display recoverable or medium severity errors
        if (errorEvent.isRecoverable() || errorEvent.isMediumSeverity()) {
            return true;
        }
        return showError;
    }

    /**
     * Conditions for showing the banner related to airplane mode.
     *
     * @return True when the airplane mode banner should be displayed in the error bar.
     */
    private boolean shouldShowAirplaneBanner(@NonNull Context context) {
        return isAirplaneBannerEnabledPref(context) && isAirplaneModeEnabledPref(context);
    }

    private boolean isAirplaneBannerEnabledPref(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.velnenor.email_preferences", Context.MODE_PRIVATE);
        // Defaults to enabled until the user clears it.
        return prefs.getBoolean("error_display_airplane_banner", true);
    }

    private boolean isAirplaneModeEnabledPref(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.velnenor.email_preferences", Context.MODE_PRIVATE);
        // Defaults to off until a broadcast has been received, so airplane errors stay hidden
        // before then.
        return prefs.getBoolean("error_is_airplane_mode_enabled", false);
    }

    public void detachCallback() {
        // The wrapper is deactivated before the field is cleared.
        callbackWrapper.deactivate();
        callbackWrapper = null;
    }

    public void showNotification(@NonNull Context context, MessagingErrorEvent e) {
        // Clear status bar notification if exists
        NotificationController.getInstance(context).cancelAccountSecurityNotification(
                e.getAccount().getId());
    }

    /** Call this when report error related to account */
    public void reportAccountError(@NonNull Context context, Account account) {
        reportError(context, new MessagingException(MessagingException.IOERROR_SEND), account,
                false, true, -1L);
    }

    /**
     * Call this method to report the messaging exception.
     *
     * @param context Any context.
     * @param exception Message exception to send.
     * @param account Account related to this error.
     * @param showError if false, the error event callback is also called.
     * @param suppress flag passed on to the callback.
     * @param messageId message id for message related errors.
     */
    public void reportError(@NonNull Context context, MessagingException exception,
                                      Account account, boolean showError,
                                      boolean suppress, long messageId) {

        // Done before building the event so that its strings and severity reflect the airplane
        // error.
        exception = overrideForAirplaneMode(context, exception);

        MessagingErrorEvent eventWrapper =
                new MessagingErrorEvent(exception, account, messageId);

        // Events with a null account are never published. Clearing lastErrorEvent keeps saveState
        // from persisting an older error.
        if (account != null && shouldDisplayError(eventWrapper,
                showError)) {
            lastErrorEvent = eventWrapper;
            handleErrorEvent(context, eventWrapper, suppress);
            // onErrorEvent fires here even when handleErrorEvent dropped an airplane event.
            if (!showError) {
                notifyErrorEvent(eventWrapper);
            }
        } else {
            lastErrorEvent = null;
            Elog.debug(MessagingErrorManager.class, "No error to display");
        }
    }

    private static final String BUNDLE_VISIBLE_STATE = "ErrorManager.VISIBLE_STATE";
    private static final String BUNDLE_ERROR_EVENT = "ErrorManager.ERROR_EVENT";

    /**
     * Read saved state.
     */
    public void restoreState(Bundle savedState) {
        // Restores only if the banner was visible. The event is rebuilt from the parcel and
        // re-checked with showError false, so only recoverable or medium errors are shown again.
        if (savedState.getBoolean(BUNDLE_VISIBLE_STATE)) {
            lastErrorEvent = savedState.getParcelable(BUNDLE_ERROR_EVENT);
            if (lastErrorEvent != null
                    && shouldDisplayError(lastErrorEvent, false)) {
                notifyErrorEventWithFlag(lastErrorEvent, false);
            }
        }
    }

    /**
     * Save state.
     */
    public void saveState(Bundle saveState, boolean bannerVisible) {
        saveState.putBoolean(BUNDLE_VISIBLE_STATE, bannerVisible);
        // A null lastErrorEvent is stored as null and restores as null.
        saveState.putParcelable(BUNDLE_ERROR_EVENT, lastErrorEvent);
    }

    /** Set up callback. */
    public void setCallback(Handler handler, ErrorManagerCallback callback) {
        // Replaces any existing wrapper without deactivating it.
        callbackWrapper = new ErrorManagerCallbackWrapper(callback, handler);
    }

    /** Forgets the last error and dismisses the banner that shows it. */
    public void clearErrors() {
        lastErrorEvent = null;
        notifyDismissed();
    }

    /** Notify that error has been dismissed */
    public void notifyDismissed() {
        ErrorManagerCallback callback = callbackWrapper;
        if (callback != null) {
            callback.onDismissed();
        }
    }
}
