/*
 * Builds a settings screen at runtime with one list preference per supported attachment MIME type,
 * letting the user pick which app opens that type. For each type, resolveDefaultApp queries the
 * installed viewers, fills the builder's parallel lists and writes a checked package name back to
 * Preferences before the preference is built. onDisplayPreferenceDialog swaps in
 * AppListPreferenceDialogFragment so the choices show app icons. The action bar title is switched
 * to this screen's title in onStart and restored in onDestroy.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.ui.AppListPreference;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.attachment.SomcAttachmentUtils;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Attachment Preference Fragment
 * Defines a default application preference for each supported mime type.
 */
public class AttachmentPreferenceFragment extends PreferenceFragmentCompat {

    private AppCompatActivity activity;
    private ActionBar actionBar;
    /**
     * Title shown before this screen opened, kept so onDestroy can put it back.
     */
    private CharSequence oldActionBarTitle;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are built dynamically in onCreate
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof AppListPreference) {
            // The tag check stops a second dialog from opening when the preference is tapped again
            // while one is already shown.
            if (getFragmentManager().findFragmentByTag("AttachmentPreferenceFragment.DIALOG") != null) {
                // Dialog is already shown. Do nothing.
                return;
            }
            final AppListPreferenceDialogFragment fragment = AppListPreferenceDialogFragment.
                    newInstance((AppListPreference) preference);
            // ListPreferenceDialogFragmentCompat finds its preference through the target fragment
            // and the key stored in its arguments, so the target must be set before showing.
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "AttachmentPreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        // On recreation the action bar already shows this screen's title, so the old title is
        // taken from saved state instead; the concatenated key equals the one written in
        // onSaveInstanceState.
        actionBar = activity.getSupportActionBar();
        // Restore old action bar title.
        oldActionBarTitle = savedInstanceState == null ? actionBar.getTitle()
                : savedInstanceState.getCharSequence("AttachmentPreferenceFragment" +
                ".old_action_bar_title");

        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(activity);
        // The map goes from MIME type to that type's default package; each entry yields one
        // preference.
        Map<String, String> attachmentRules = SomcAttachmentUtils.getSupportedTypes(activity);
        for (String mimeType : attachmentRules.keySet()) {
            Preference p = buildDefaultPreference(mimeType, attachmentRules.get(mimeType));
            preferenceScreen.addPreference(p);
        }
        setPreferenceScreen(preferenceScreen);
    }

    @Override
    public void onDestroy() {
        // Restores the title captured in onCreate.
        actionBar.setTitle(oldActionBarTitle);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence("AttachmentPreferenceFragment.old_action_bar_title",
                oldActionBarTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        actionBar.setTitle(getString(R.string.attachment_preferences_title));
        super.onStart();
    }

    private AppListPreference buildDefaultPreference(String mimeType, String defaultPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://"), mimeType + "/*");

        DefaultAttachmentListPreferenceBuilder builder =
                new DefaultAttachmentListPreferenceBuilder(activity, mimeType);
        // The system-default entry is added first, so it is always index 0, with an empty package
        // name as its value.
        builder.addApp(activity.getDrawable(R.drawable.ic_system_default_app),
                getString(R.string.attachment_preferences_dialog_system_default_txt),
                 "");
        resolveDefaultApp(intent, mimeType, defaultPackage, builder);
        return builder.build();
    }

    private void resolveDefaultApp(Intent intent, String mimeType, String defaultPackage,
            DefaultAttachmentListPreferenceBuilder builder) {
        PackageManager packageManager = activity.getPackageManager();
        // A null result means the user has never chosen an app for this type.
        String configuredPackage = Preferences.getAttachmentPackageName(activity, mimeType,
                null);
        boolean isConfiguredPackageValid = false;
        List<ResolveInfo> results = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        // Every resolved activity is added as a choice; the checks only decide which package name
        // is stored.
        for (ResolveInfo resolveInfo : results) {
            String packageName = resolveInfo.activityInfo.packageName;
            Drawable packageIcon = resolveInfo.loadIcon(packageManager);
            CharSequence packageLabel = resolveInfo.loadLabel(packageManager);
            builder.addApp(packageIcon, packageLabel, packageName);

            // Verifies that configuration is valid, and initializes with default if
            // not configured
            if (packageName.equalsIgnoreCase(configuredPackage) && !isConfiguredPackageValid) {
                // A stored choice that matches an installed viewer (case-insensitive) is kept as
                // is.
                isConfiguredPackageValid = true;
            } else if (!isConfiguredPackageValid &&
                    packageName.equalsIgnoreCase(defaultPackage) && configuredPackage == null) {
                // With nothing stored, the type's default package is adopted if it is installed.
                // Example: stored null, default "a.b", "a.b" among the results, so "a.b" is saved.
                configuredPackage = defaultPackage;
                isConfiguredPackageValid = true;
            }
        }
        if (!isConfiguredPackageValid) {
            // A stored choice that is no longer installed, or no choice with no installed default,
            // falls back to the empty value of the system-default entry.
            configuredPackage = "";
        }
        // The checked value is written back on every build, so the list's current value always
        // matches one of its entry values.
        Preferences.setAttachmentPackageName(activity, mimeType, configuredPackage);
        Elog.warnFormatted(AttachmentPreferenceFragment.class,
                "Default package for %s attachments: %s",
                mimeType, configuredPackage + " (value was reset)");
    }

    /**
     * Helper builder for the default application list preference, visible for testing.
     */
    @VisibleForTesting
    static class DefaultAttachmentListPreferenceBuilder {
        private final Context context;
        private final String mimeType;
        /**
         * icons, labels and packageNames are parallel lists: index i in each describes the same
         * app, and the dialog's adapter reads icons by list position.
         */
        private final List<Drawable> icons;
        private final List<CharSequence> labels;
        private final List<String> packageNames;

        public DefaultAttachmentListPreferenceBuilder(Context context, String mimeType) {
            this.context = context;
            this.mimeType = mimeType;
            this.icons = new ArrayList<Drawable>();
            this.labels = new ArrayList<CharSequence>();
            this.packageNames = new ArrayList<String>();
        }

        public AppListPreference build() {
            Resources resources = context.getResources();
            String prefix = Preferences.attachmentPreferencesPrefix(mimeType);
            String pkg = context.getPackageName();
            // The titles are looked up by resource name built from the type's prefix, so every
            // supported type needs string resources named with its prefix plus list_title and
            // dialog_title.
            String listTitle =
                    context.getString(resources.getIdentifier(prefix + "list_title", "string", pkg));
            String dialogTitle =
                    context.getString(resources.getIdentifier(prefix + "dialog_title", "string",
                            pkg));

            AppListPreference pref = new AppListPreference(context);
            // The preference key uses the same per-type prefix as the titles.
            pref.setKey(prefix + "packagename");
            pref.setTitle(listTitle);
            // ListPreference fills "%s" with the label of the selected entry, so the summary shows
            // the chosen app.
            pref.setSummary("%s");
            pref.setDialogTitle(dialogTitle);
            pref.setIcons(icons.toArray(new Drawable[icons.size()]));
            pref.setEntries(labels.toArray(new CharSequence[labels.size()]));
            pref.setEntryValues(packageNames.toArray(new String[packageNames.size()]));
            return pref;
        }

        /**
         * Add a new app to list of default applications.
         *
         * @param icon The icon for the app.
         * @param label The label for the app.
         * @param packageName The package name for the app.
         * @return Builder to allow chaining calls
         */
        public DefaultAttachmentListPreferenceBuilder addApp(Drawable icon, CharSequence label,
                String packageName) {
            // All three lists are appended together to keep their indexes aligned.
            this.icons.add(icon);
            this.labels.add(label);
            this.packageNames.add(packageName);
            return this;
        }
    }

}
