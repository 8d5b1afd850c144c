package com.velnenor.emailcommon.utility;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the app: the main thread, toasts, first-row queries, dates, files, the
 * user and profile the app runs in, and account look-ups.
 */
public class Utility {
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /** Users per uid range, as the platform numbers them. */
    private static final int PER_USER_RANGE = 100000;
    private static final ComponentName SMIME_SERVICE = new ComponentName(
            "com.velnenor.enterprise.service",
            "com.velnenor.enterprise.service.SmimeKeyStoreService");

    private static volatile boolean sDebug;

    public static void setDebug(boolean enable) {
        sDebug = enable;
    }

    public static Handler getMainThreadHandler() {
        return sMainThreadHandler;
    }

    /** Same as {@link #getMainThreadHandler}. */
    public static Handler getHandler() {
        return sMainThreadHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Shows a short toast; may be called from any thread. */
    public static void showToast(final Context context, final int resId) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        sMainThreadHandler.post(() -> Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show());
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /** The first item of the collection that the comparator finds equal to item, or null. */
    public static <T> T findItem(Collection<T> collection, T item, Comparator<T> comparator) {
        for (T t : collection) {
            if (comparator.compare(t, item) == 0) {
                return t;
            }
        }
        return null;
    }

    /** Two lower case hex digits of the byte's value. */
    public static String byteToHex(int b) {
        final String hex = "0123456789abcdef";
        return new String(new char[] {hex.charAt((b >> 4) & 0xf), hex.charAt(b & 0xf)});
    }

    // First-row queries: the value of column in the first row the query returns, else the default.

    public static String getFirstRowString(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column) {
        return getFirstRowString(context, uri, projection, selection, selectionArgs, sortOrder,
                column, null);
    }

    public static String getFirstRowString(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            String defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder)) {
            return c != null && c.moveToFirst() ? c.getString(column) : defaultValue;
        }
    }

    public static Long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Long defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder)) {
            return c != null && c.moveToFirst() ? Long.valueOf(c.getLong(column)) : defaultValue;
        }
    }

    public static Integer getFirstRowInt(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Integer defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder)) {
            return c != null && c.moveToFirst() ? Integer.valueOf(c.getInt(column)) : defaultValue;
        }
    }

    public static byte[] queryBlob(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            byte[] defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder)) {
            return c != null && c.moveToFirst() ? c.getBlob(column) : defaultValue;
        }
    }

    /**
     * Parses an Exchange date and time in UTC, either "2010-02-04T12:30:00.000Z" or the compact
     * "20100204T123000Z", to milliseconds since the epoch.
     */
    public static long parseDateTimeToMillis(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        final String pattern;
        if (date.length() >= 15 && date.charAt(8) == 'T') {
            pattern = "yyyyMMdd'T'HHmmss";
        } else if (date.length() >= 23 && date.charAt(19) == '.') {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        } else {
            pattern = "yyyy-MM-dd'T'HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        Date result = format.parse(date);
        if (result == null) {
            throw new ParseException("Bad date: " + date, 0);
        }
        return result.getTime();
    }

    /** The date and time of the timestamp in the user's format, with the year if showYear. */
    public static String formatDateTime(Context context, long timestamp, boolean showYear) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        if (showYear) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /**
     * Makes a new empty file of the name in the directory; if the name is taken, of the name with
     * "-2", "-3" and so on before its extension.
     */
    public static File createUniqueFile(File directory, String filename) throws IOException {
        File file = new File(directory, filename);
        if (file.createNewFile()) {
            return file;
        }
        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            file = new File(directory, base + "-" + i + extension);
            if (file.createNewFile()) {
                return file;
            }
        }
        throw new IOException("Cannot create a unique file for " + filename);
    }

    public static boolean isExternalStorageMounted(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True if the field holds a host name or IP address. */
    public static boolean isServerNameValid(EditText serverField) {
        String server = serverField.getText().toString().trim();
        return !server.isEmpty() && Patterns.DOMAIN_NAME.matcher(server).matches();
    }

    /** True on a watch. */
    public static boolean isWearable() {
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;
    }

    /** True if the S/MIME key store service of the platform is installed. */
    public static boolean isSmimeAvailable(Context context) {
        return context.getPackageManager().resolveService(
                new Intent().setComponent(SMIME_SERVICE), 0) != null;
    }

    /** The number of the Android user the app runs as; 0 for the owner. */
    public static int getUserId(Context context) {
        return android.os.Process.myUid() / PER_USER_RANGE;
    }

    public static boolean isOwnerUser(Context context) {
        return context.getSystemService(UserManager.class).isSystemUser();
    }

    public static boolean isGuestMode(Context context) {
        Object guest = ReflectionsHelper.invokeMethod(context.getSystemService(UserManager.class),
                "isGuestUser", new Class[0], new Object[0]);
        return Boolean.TRUE.equals(guest);
    }

    public static boolean isAdmin(Context context) {
        Object admin = ReflectionsHelper.invokeMethod(context.getSystemService(UserManager.class),
                "isAdminUser", new Class[0], new Object[0]);
        return admin != null ? Boolean.TRUE.equals(admin) : isOwnerUser(context);
    }

    /** True if the app runs in a managed (work) profile. */
    public static boolean isManagedProfile(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && context.getSystemService(UserManager.class).isManagedProfile();
    }

    /** True if the app runs badged, in a managed profile. */
    public static boolean isBadged(Context context) {
        return isManagedProfile(context);
    }

    /** True if another app owns the device or profile and so manages the app lists. */
    public static boolean isAppListManagedExternally(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
        if (admins == null) {
            return false;
        }
        for (ComponentName admin : admins) {
            String pkg = admin.getPackageName();
            if (!pkg.equals(context.getPackageName())
                    && (dpm.isDeviceOwnerApp(pkg) || dpm.isProfileOwnerApp(pkg))) {
                return true;
            }
        }
        return false;
    }

    /** The email address of the account, or null if there is no such account. */
    public static String getAccountEmailAddress(Context context, long accountId) {
        return getFirstRowString(context,
                ContentUris.withAppendedId(Account.CONTENT_URI, accountId),
                new String[] {"emailAddress"}, null, null, null, 0);
    }

    /**
     * Finds an account, other than allowAccountId, that the given pair of names already sets up:
     * its incoming login equals one of them, and its server address or email address the other,
     * ignoring case. Returns null if there is none.
     */
    public static Account findExistingAccount(Context context, long allowAccountId,
            String name1, String name2) {
        try (Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                new String[] {"_id", "emailAddress", "hostAuthKeyRecv"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                long accountId = c.getLong(0);
                if (accountId == allowAccountId) {
                    continue;
                }
                String email = c.getString(1);
                String address = null;
                String login = null;
                try (Cursor h = context.getContentResolver().query(
                        ContentUris.withAppendedId(HostAuth.CONTENT_URI, c.getLong(2)),
                        new String[] {"address", "login"}, null, null, null)) {
                    if (h != null && h.moveToFirst()) {
                        address = h.getString(0);
                        login = h.getString(1);
                    }
                }
                if (matches(login, name1, address, email, name2)
                        || matches(login, name2, address, email, name1)) {
                    return Account.restoreAccountWithId(context, accountId);
                }
            }
        }
        return null;
    }

    private static boolean matches(String login, String loginName, String address, String email,
            String otherName) {
        return login != null && login.equalsIgnoreCase(loginName) && otherName != null
                && (otherName.equalsIgnoreCase(address) || otherName.equalsIgnoreCase(email));
    }

    /** True if an attachment of the message has no content and no download is asked for. */
    public static boolean hasUnloadedAttachments(Context context, long messageId) {
        return countAttachments(context, messageId, "(flags & 6) = 0") > 0;
    }

    /** True if an attachment of the message waits for a download asked for (flags 2 or 4). */
    public static boolean hasPendingDownloads(Context context, long messageId) {
        return countAttachments(context, messageId, "(flags & 6) != 0") > 0;
    }

    private static int countAttachments(Context context, long messageId, String flagsTest) {
        try (Cursor c = context.getContentResolver().query(EmailContent.Attachment.CONTENT_URI,
                EmailContent.ID_PROJECTION,
                "messageKey=? AND contentUri isnull AND " + flagsTest,
                new String[] {Long.toString(messageId)}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
