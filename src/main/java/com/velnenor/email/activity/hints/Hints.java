/*
 * Decides which hint cards to offer and notifies registered listeners when the settings behind
 * them change. getHints checks managed-configuration restrictions, the stored account and the
 * dismissal preferences, and returns at most two models, the pending managed-account hint before
 * the tips hint. Each model's onContinue and onSkip write a dismissal into Preferences; a
 * registered wrapper then hears the preference change and calls its HintsPrefListener on the main
 * thread, so the owner can call getHints again and get a shorter list. Model equality, used when
 * comparing old and new lists, is by class or by managed account name.
 */
package com.velnenor.email.activity.hints;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.managedconfiguration.ManagedAccountRestrictions;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Hints {

    /**
     * Keyed by the caller's listener so unregister can find the exact wrapper that was registered;
     * the strong reference also matters because SharedPreferences holds its change listeners only
     * weakly. Registering the same listener twice replaces the entry, leaving the first wrapper
     * attached and no longer reachable through this map.
     */
    private static final Map<HintsPrefListener, HintsPrefListenerWrapper> listenerWrappers =
            new HashMap<>();

    /**
     * Marked for worker threads and performs an account lookup by name; returns an empty list when
     * neither hint applies.
     */
    @NonNull
    @WorkerThread
    public static List<HintItemModel> getHints(Context context) {
        List<HintItemModel> models = new ArrayList<>();
        if (shouldShowPendingAccountHint(context)) {
            // Restrictions are parsed a second time here; shouldShowPendingAccountHint returned
            // true only for a non-null result.
            ManagedAccountRestrictions restrictions = ManagedAccountRestrictions.fromBundle(
                    ManagedConfiguration.getRestrictions(context));
            models.add(new PendingManagedAccountHint(context, restrictions));
        }
        if (!isTipsDismissed(context)) {
            models.add(new TipsAndTricksHint(context));
        }
        return models;
    }

    public static void registerHintsListener(Context context, HintsPrefListener listener) {
        // A new wrapper per call is registered with both SharedPreferences and
        // ManagedConfiguration, so either source can trigger onHintsChanged.
        HintsPrefListenerWrapper wrapper = new HintsPrefListenerWrapper(listener);
        listenerWrappers.put(listener, wrapper);
        Preferences.getSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(wrapper);
        ManagedConfiguration.addListener(wrapper);
    }

    public static void unregisterHintsListener(Context context, HintsPrefListener listener) {
        HintsPrefListenerWrapper remove = listenerWrappers.remove(listener);
        // An unknown or already removed listener is only logged.
        if (remove == null) {
            Elog.printError(Hints.class, "unRegisterHintsListener: not registered");
            return;
        }
        ManagedConfiguration.removeListener(remove);
        Preferences.getSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(remove);
    }

    /**
     * True only when restrictions exist, no account with that name is stored and the name is not
     * in the dismissed set. Example: restrictions naming account A with no such stored account
     * give true; after onContinue adds A to the dismissed set the next call gives false.
     */
    @WorkerThread
    private static boolean shouldShowPendingAccountHint(Context context) {
        ManagedAccountRestrictions restrictions = ManagedAccountRestrictions.fromBundle(
                ManagedConfiguration.getRestrictions(context));
        if (restrictions == null) {
            return false;
        }
        final String accountName = restrictions.getAccountName();
        Account account = Account.findByName(context, accountName);
        return !getDismissedEmails(context).contains(accountName)
                && account == null;
    }

    private static Set<String> getDismissedEmails(Context context) {
        return Preferences.getInstance(context).getDismissedEmails();
    }

    private static boolean isTipsDismissed(Context context) {
        return Preferences.getInstance(context).isTipsDismissed();
    }

    /**
     * Holds string resource ids rather than text; each getter resolves its id again on every call.
     * The private constructor limits subclasses to those nested in Hints.
     */
    public abstract static class HintItemModel {
        final Resources resources;
        @StringRes
        final int titleRes;
        @StringRes
        final int descriptionRes;
        @StringRes
        final int continueRes;
        @StringRes
        final int skipRes;

        private HintItemModel(Resources resources, @StringRes int titleRes,
                @StringRes int descriptionRes, @StringRes int continueRes,
                @StringRes int skipRes) {
            this.resources = resources;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.continueRes = continueRes;
            this.skipRes = skipRes;
        }

        public abstract void onContinue();

        public abstract void onSkip();

        public CharSequence getTitle() {
            return resources.getText(titleRes);
        }

        public CharSequence getDescription() {
            return resources.getText(descriptionRes);
        }

        public CharSequence getContinueText() {
            return resources.getText(continueRes);
        }

        public CharSequence getSkipText() {
            return resources.getText(skipRes);
        }

        /**
         * Any two instances of the same subclass are equal and share a hash, so a tips hint from a
         * fresh load matches the one already shown.
         */
        @Override
        public int hashCode() {
            return getClass().getName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            return true;
        }
    }

    public static class PendingManagedAccountHint extends HintItemModel {
        private final Context context;
        @NonNull
        private final ManagedAccountRestrictions restrictions;

        PendingManagedAccountHint(Context context,
                @NonNull ManagedAccountRestrictions restrictions) {
            super(context.getResources(), R.string.promotion_managed_accounts_pending_title,
                    R.string.promotion_managed_accounts_pending_desc,
                    R.string.promotion_managed_accounts_pending_continue_text,
                    R.string.promotion_managed_accounts_pending_skip_text);
            this.context = context;
            this.restrictions = restrictions;
        }

        @Override
        public CharSequence getDescription() {
            // Formats the description string resource with the managed account name as its
            // argument.
            return resources.getString(descriptionRes, restrictions.getAccountName());
        }

        @Override
        public void onContinue() {
            // Continue and skip both add the account name to the dismissed set, which makes
            // shouldShowPendingAccountHint false for it.
            Preferences.getInstance(context).dismissEmail(restrictions.getAccountName());
        }

        @Override
        public void onSkip() {
            Preferences.getInstance(context).dismissEmail(restrictions.getAccountName());
        }

        @Override
        public int hashCode() {
            // Identity is the account name, so hints for two different managed accounts are
            // different items.
            return restrictions.getAccountName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            PendingManagedAccountHint model = (PendingManagedAccountHint) obj;
            return restrictions.getAccountName().equals(model.restrictions.getAccountName());
        }
    }

    public static class TipsAndTricksHint extends HintItemModel {
        private final Context context;

        TipsAndTricksHint(Context context) {
            super(context.getResources(),
                    R.string.promotion_get_started_text_header,
                    R.string.promotion_get_started_text,
                    R.string.promotion_continue_text,
                    R.string.promotion_skip_text);
            this.context = context;
        }

        @Override
        public void onContinue() {
            // Continue and skip both mark the tips dismissed, so getHints stops including this
            // hint.
            Preferences.getInstance(context).setTipsDismissed(true);
        }

        @Override
        public void onSkip() {
            Preferences.getInstance(context).setTipsDismissed(true);
        }
    }

    public interface HintsPrefListener {
        void onHintsChanged();
    }

    /**
     * Adapts one HintsPrefListener to both preference and managed-configuration callbacks, and is
     * the object actually registered with them.
     */
    private static class HintsPrefListenerWrapper
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            ManagedConfiguration.Listener {

        private final HintsPrefListener listener;

        private HintsPrefListenerWrapper(HintsPrefListener listener) {
            this.listener = listener;
        }

        private void notifyListener() {
            // Throws IllegalStateException when called off the main thread, before the listener
            // runs.
            checkMainThread();
            listener.onHintsChanged();
        }

        void checkMainThread() {
            if (!Utility.isMainThread()) {
                throw new IllegalStateException("Must be called on main thread");
            }
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Only these two preference keys lead to a notification; changes to any other key are
            // ignored.
            switch (key) {
                case "promotion.notified_emails":
                case "showPromotionHint":
                    notifyListener();
                    break;
            }
        }
    }
}
