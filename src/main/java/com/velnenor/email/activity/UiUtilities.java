/*
 * Static helpers for the activity layer. They cover looking up resources by name, showing and
 * hiding the soft keyboard, walking views to change visibility or enabled state, finding views
 * that must exist, checking device type and orientation, choosing signature text, converting
 * drawables, searching preference trees and picking an attachment icon from a MIME type. The class
 * keeps no state of its own. Most helpers accept null views or menu items and do nothing with
 * them, while the required-view lookups throw instead.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sonyericsson.email.utils.DeviceType;
import com.sonyericsson.email.utils.customization.Customization;
import com.velnenor.email.R;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.util.Locale;

public class UiUtilities {

    private UiUtilities() {
        // Ensure static
    }

    public static String formatFileSize(Context context, long sizeInBytes) {
        // Uses the platform formatter, so units and number format follow the context's locale.
        return Formatter.formatFileSize(context, sizeInBytes);
    }

    public static String getSignatureText(Resources res) {
        // Looks only at the manufacturer. Unlike getSignatureForDevice, it does not check for
        // wearable, tablet or telephony.
        return isSonyDevice() ?
                res.getString(R.string.wearable_signature) :
                res.getString(R.string.email_string_signature_generic);
    }

    public static float getTextAvailableWidth(View parentView, TextView textView) {
        // Subtracts the text view's compound start and end padding from the parent's width.
        // Example: 400 - 16 - 24 = 360. Before layout the parent width is 0, so the result is
        // negative.
        return parentView.getWidth()
                - textView.getCompoundPaddingEnd()
                - textView.getCompoundPaddingStart();
    }

    public static float measureTextWidth(String text, TextView textView) {
        // Measures in pixels at the paint's current text size and style.
        return textView.getPaint().measureText(text);
    }

    public static int getDrawableResId(Context context, String drawableResName) {
        return getResourceId(context, "drawable", drawableResName);
    }

    /**
     * Looks up the drawable named by the prefix and the lower-cased name (dots replaced by
     * underscores), falling back to the given resource if it doesn't exist.
     */
    public static int getPrefixedDrawableResId(Context context, String name, String prefix,
                                               int defaultResId) {
        // Example: name "Foo.Bar" with prefix "ic_" looks up "ic_foo_bar". Locale.US keeps
        // lower-casing independent of the device language. The resId > 0 test accepts only real
        // ids, because a missing name comes back as 0 or View.NO_ID.
        int resId;
        if (!TextUtils.isEmpty(name)) {
            resId = getDrawableResId(context, prefix + name.toLowerCase(Locale.US).replace('.', '_'));
            if (resId > 0) {
                return resId;
            }
        }
        return defaultResId;
    }

    public static int getStringResId(Context context, String stringResName) {
        return getResourceId(context, "string", stringResName);
    }

    public static int getIdResourceId(Context context, String stringResName) {
        return getResourceId(context, "id", stringResName);
    }

    /**
     * getIdentifier returns 0 when nothing matches rather than throwing. The catch maps any
     * exception to View.NO_ID (-1), so every failure is a non-positive value.
     */
    private static int getResourceId(Context context,
                                   String resType,
                                   String resName) {
        try {
            return context.getResources().getIdentifier(resName, resType,
                    context.getApplicationContext().getPackageName());
        } catch (Exception ex) {
            Elog.printErrorFormatted(UiUtilities.class,
                    "Resource [%s] not found: %s", resType, resName);
            return View.NO_ID;
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        // Skipped when any hardware keyboard is configured. Otherwise it requests an implicit,
        // non-forced show.
        if(!hasHardKeyboard(context)){
            showSoftInput(context, view, false);
        }
    }

    public static void showSoftInput(Context context,
                                      View view,
                                      boolean forced) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        int flag = forced ?
                InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT;
        imm.showSoftInput(view, flag);
    }

    public static void hideSoftKeyboard(Context context, Window window) {
        // Hides using the decor view's application window token. Any exception is logged and
        // swallowed, so callers never see a failure.
        if (!hasHardKeyboard(context)) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                IBinder token = window.getDecorView().getApplicationWindowToken();
                imm.hideSoftInputFromWindow(token, 0);
            } catch (Exception ex) {
                Elog.printError(UiUtilities.class,
                        "Failed to hide keyboard: " + ex);
            }
        }
    }

    public static BitmapDrawable layerDrawableToBitmapDrawable(Resources rs,
                                                               LayerDrawable layerDrawable) {
        // Draws the layers once onto an ARGB_8888 bitmap of the intrinsic size, which takes 4
        // bytes per pixel (100x50 gives 20000 bytes). Only OutOfMemoryError is caught, and it
        // returns null, so callers must handle null.
        final int width = layerDrawable.getIntrinsicWidth();
        final int height = layerDrawable.getIntrinsicHeight();

        try {
            Bitmap resource = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resource);
            layerDrawable.setBounds(0, 0, width, height);
            layerDrawable.draw(canvas);

            BitmapDrawable bd = new BitmapDrawable(rs, resource);
            bd.setBounds(0, 0, width, height);
            return bd;

        } catch (OutOfMemoryError e) {
            Elog.debugErrorWithThrowable(UiUtilities.class,
                    "Failed to convert LayerDrawable to BitmapDrawable", e);
            return null;
        }
    }

    @Nullable
    public static PreferenceGroup findParentPreferenceGroup(PreferenceGroup parent, Preference p) {
        // Depth-first search that compares each child by identity before descending into it when
        // it is a group. It returns the direct parent group of p, or null when p is not in the
        // tree, including when parent has no children.
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            final Preference pref =  parent.getPreference(i);

            if (pref == p) {
                return parent;
            }

            if (PreferenceGroup.class.isInstance(pref)) {
                final PreferenceGroup res = findParentPreferenceGroup((PreferenceGroup) pref, p);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    public static void installFragment(Fragment fragment) {
        // A no-op unless the hosting activity implements FragmentInstallable. That includes a
        // detached fragment, because a null activity fails instanceof.
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).installFragment(fragment);
        }
    }

    public static void uninstallFragment(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).uninstallFragment(fragment);
        }
    }

    public static boolean isSonyDevice() {
        // Compares Build.MANUFACTURER with one fixed name, ignoring case.
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getSignatureForDevice(Context context) {
        String signature;
        // Checks in order: wearable, then tablet, then a device with telephony, and otherwise the
        // generic text. Any other manufacturer always gets the generic signature.
        if (isSonyDevice()) {
            if (Utility.isWearable()) {
                signature = context.getString(
                        R.string.email_string_signature_generic);
            }
            else if (DeviceType.isDeviceType(context, DeviceType.TABLET)){
                signature = context.getString(
                        R.string.email_tab_strings_signature_xperia_tablet_txt);
            } else if (hasTelephony(context)){
                signature = context.getString(
                        R.string.email_strings_signature_smartphone_txt);
            } else {
                signature = context.getString(
                        R.string.email_string_signature_generic);
            }

        } else {
            signature = context.getString(R.string.email_string_signature_generic);
        }
        return signature;
    }

    /**
     * Returns the custom domain name of the default customization, so that only another one
     * counts as custom.
     */
    public static String getDefaultDomainName(Context context) {
        return Customization.getInstance(context).getDefaultAccountData().getCustomDomainName();
    }

    private static boolean hasTelephony(Context context) {
        boolean telephonySupported;
        PackageManager packageManager = context.getPackageManager();
        // A null PackageManager is treated as having telephony, so on a matching manufacturer the
        // smartphone signature is chosen.
        if (packageManager != null) {
            telephonySupported = packageManager
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } else {
            telephonySupported = true;
        }
        return telephonySupported;
    }

    public static void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void resetParentPadding(View view) {
        if (view != null) {
            // Resets all four paddings of the direct parent to 0. The parent is cast to View, so
            // it must be one.
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.setPadding(0, 0, 0, 0);
            }
        }
    }

    public static void setVisibilityById(View parent, int viewId, int visibility) {
        // findViewById may return null, and setViewVisibility ignores a null view.
        setViewVisibility(parent.findViewById(viewId), visibility);
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void showGoneChildren(ViewGroup parent) {
        // Only children that are GONE become VISIBLE. INVISIBLE children are left as they are.
        replaceChildVisibility(parent, View.GONE, View.VISIBLE, 0);
    }

    public static void hideVisibleChildrenFrom(ViewGroup parent, int startFrom) {
        // Example: with five children and startFrom 2, the visible children at indexes 2, 3 and 4
        // become GONE, and indexes 0 and 1 are untouched.
        replaceChildVisibility(parent, View.VISIBLE, View.GONE, startFrom);
    }

    /**
     * Changes only children whose visibility equals `what`. A startFrom at or past the child count
     * changes nothing.
     */
    private static void replaceChildVisibility(ViewGroup parent, int what, int by, int startFrom) {
        final int count = parent.getChildCount();
        for (int i = startFrom; i < count; ++i) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == what) {
                child.setVisibility(by);
            }
        }
    }

    public static boolean hasHiddenChildren(ViewGroup parent) {
        // Looks at direct children only and counts both INVISIBLE and GONE as hidden. An empty
        // group returns false.
        for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
            int visibility = parent.getChildAt(i).getVisibility();
            if (visibility == View.INVISIBLE || visibility == View.GONE) {
                return true;
            }
        }
        return false;
    }

    public static void setVisibilityIfChanged(View view, int visibility) {
        if (view != null) {
            // Calls setVisibility only when the value differs, so an unchanged view is not touched
            // again.
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Recurses into nested groups but calls setEnabled only on non-group leaves. The groups
     * themselves, including parent, keep their own enabled state.
     */
    public static void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        ViewGroup viewGroup;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                viewGroup = (ViewGroup) child;
                setChildrenEnabled(viewGroup, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * The required variants throw IllegalArgumentException naming the resource, while findView and
     * findChildView return null instead.
     */
    public static <T extends View> T findRequiredActivityView(Activity activity, int viewId) {
        return requireView(activity.findViewById(viewId), activity.getResources(), viewId);
    }

    /** The activity's view with the id, or null when its layout has none. */
    public static <T extends View> T findView(Activity activity, int viewId) {
        return activity.findViewById(viewId);
    }

    public static <T extends View> T findChildView(View parent, int viewId) {
        return parent.findViewById(viewId);
    }

    public static <T extends View> T findRequiredChildView(View parent, int viewId) {
        return requireView(parent.findViewById(viewId), parent.getResources(), viewId);
    }

    /**
     * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
     * assigns the result. getResourceName throws if viewId is not a resource id.
     */
    private static <T extends View> T requireView(View aView, Resources res, int viewId) {
        if (aView == null) {
            String resource = res.getResourceName(viewId);
            throw new IllegalArgumentException("View with id=" + resource + " doesn't exist");
        }
        return (T) aView;
    }

    public static boolean isRtlLocale() {
        // Reads the default locale, not the layout direction of any view.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isInMultiWindow(@NonNull Activity activity) {
        // isInMultiWindowMode exists only from API 24. The version test short-circuits so it is
        // never called on older systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static boolean isTwoPaneEnabled(Context context) {
        // Read from a boolean resource, so the value can differ by device configuration.
        return context.getResources().getBoolean(R.bool.use_two_pane);
    }

    public static boolean isLandscapeOnDevice(Context context, DeviceType...types) {
        // With no types, only orientation counts. With types, the device must be one of them.
        // Example: a tablet in landscape asked with (PHONE) gives false, because the type doesn't
        // match.
        boolean matchDeviceType = types.length != 0 && !DeviceType.isDeviceType(context, types);
        boolean orientOk = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return !matchDeviceType && orientOk;
    }

    public static boolean isPortraitOnDevice(Context context, DeviceType...types) {
        // Same rule as isLandscapeOnDevice, but it requires portrait orientation.
        boolean matchDeviceType = types.length != 0 && !DeviceType.isDeviceType(context, types);
        boolean orientOk = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        return !matchDeviceType && orientOk;
    }

    public static boolean isKeyboardShown(View view) {
        View rootView = view.getRootView();

        int decorHeight = rootView.getHeight();
        int viewHeight = view.getHeight();

        // Heuristic: the keyboard counts as shown when the view is shorter than its root by more
        // than a third of the root's height. Example: root 1800 and view 1100 give a gap of 700,
        // which is more than 600, so true.
        return decorHeight - viewHeight > decorHeight / 3;
    }

    public static boolean hasHardKeyboard(Context context) {
        int keyboard = context.getResources().getConfiguration().keyboard;
        // Any keyboard type except NOKEYS counts as hardware, and that suppresses both showing and
        // hiding of the soft keyboard above.
        return (keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    public static int getAccentColor(Context context) {
        // Reads the accent color from the current theme. getAccentColorValue makes the same call.
        return EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT);
    }

    public static int getAccentColorValue(Context context) {
        return EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT);
    }

    public static boolean isCostWarningEnabled(Context c) {
        // Reads the flag from a named private preferences file and defaults to true when it was
        // never set.
        SharedPreferences prefs = c.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("enable_cost_warning", true);
    }

    public static SpannableString createSizedString(String stringValue,
                                                    int sizeId, Context context) {
        SpannableString spannableString;
        // A null string returns null. Otherwise one span sets the pixel size from the dimension
        // resource across the whole string.
        if (stringValue != null) {
            spannableString = new SpannableString(stringValue);
            spannableString.setSpan(
                    new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(sizeId)),
                    0, stringValue.length(), 0);
        } else {
            spannableString = null;
        }
        return spannableString;
    }

    public static int getAttachmentIconResId(String mimeType, String fileName) {
        // An empty or null MIME type is replaced by one guessed from the file name.
        String contentType = mimeType;
        if (TextUtils.isEmpty(contentType)) {
            contentType = AttachmentUtilities.getMimeType(fileName, null);
        }

        final int resId;
        // Substring tests run in order and the first match wins. Example: "...spreadsheetml.sheet"
        // matches "sheet" and gets the Excel icon, "message/rfc822" gets the eml icon, and a type
        // with no match gets the misc icon.
        if (contentType.contains("sheet") || contentType.contains("excel")) {
            resId = R.drawable.email_attachments_excel;
        } else if (contentType.contains("word")) {
            resId = R.drawable.email_attachments_word;
        } else if (contentType.contains("presentation") || contentType.contains("powerpoint")) {
            resId = R.drawable.email_attachments_powerpoint;
        } else if (contentType.contains("plain")) {
            resId = R.drawable.email_attachments_text;
        } else if (contentType.contains("pdf")) {
            resId = R.drawable.email_attachments_pdf;
        } else if (contentType.contains("video") || contentType.contains("audio")) {
            resId = R.drawable.email_attachments_media;
        } else if (contentType.contains("image")) {
            resId = R.drawable.email_attachments_image;
        } else if (contentType.contains("rar") || contentType.contains("zip")) {
            resId = R.drawable.email_attachments_zip;
        } else if (contentType.contains("eml") || contentType.contains("rfc822")) {
            resId = R.drawable.email_attachments_eml;
        } else if (contentType.contains("zip")) {
            resId = R.drawable.email_attachments_zip;
        } else if (contentType.contains("calendar")) {
            resId = R.drawable.email_attachments_vcal;
        } else {
            resId = R.drawable.email_attachments_misc;
        }
        return resId;
    }
}
