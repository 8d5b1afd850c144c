package com.sonyericsson.email.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.UserManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.widget.ListView;

import com.velnenor.email.R;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.ExternalApps;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.mail.log.Elog;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * A general utilities class
 */
public class Utilities {

    /**
     * Projection holding only the "_data" column.
     */
    private static final String[] DATA_PROJECTION = {"_data"};

    // Columns: id, original mailbox id, display name, type, parent key
    static final String[] MAILBOX_PROJECTION = {"_id", "_id AS org_mailbox_id", "displayName", "type",
            "parentKey"};

    /**
     * Thread factory that gives every new thread the same fixed priority, Thread.MIN_PRIORITY
     * unless told otherwise.
     */
    public static final class PriorityThreadFactory implements ThreadFactory {
        private final int priority;

        public PriorityThreadFactory() {
            this(Thread.MIN_PRIORITY);
        }

        public PriorityThreadFactory(@SuppressWarnings("SameParameterValue") int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setPriority(priority);
            return thread;
        }
    }

    public static final class FireAndForgetExecutor {
        /**
         * Cached pool, so idle threads are reused and new ones start at minimum priority.
         */
        private static Executor executor = Executors.newCachedThreadPool(new PriorityThreadFactory());
    }

    /**
     * Interface for selecting if a folder should be included in the folder list
     *
     * @see #filterFolders(Cursor, long, com.sonyericsson.email.utils.Utilities.FolderSelector)
     */
    public interface FolderSelector {
        /**
         * Check if the given folder is a decedent of the given ancestor folder
         *
         * @param folderId The folder that will be checked if it is a descendant of the ancestor
         * @param parentMap A map from child id to parent id of the entire chain of folders
         * @param ancestorId The id of the ancestor folder
         * @return True if folderId is a descendant of the ancestorId
         */
        boolean folderSelect(int folderId, SparseIntArray parentMap,
                long ancestorId);
    }

    /**
     * Remove folders from the given mailbox cursor. A callback to define what rule is to be used is
     * required.
     *
     * @param mailbox The cursor to remove folders from
     * @param folderId The folderId passed to the callback
     * @param callback The callback that will choose what folders to remove.
     * @return A MatrixCursor with the filtered data
     */
    public static MatrixCursor filterFolders(final Cursor mailbox, final long folderId,
            FolderSelector callback) {
        // Maps each folder's original mailbox id (column 1) to its parent key (column 4).
        SparseIntArray parentMap = new SparseIntArray();
        MatrixCursor c = new MatrixCursor(MAILBOX_PROJECTION);

        try {
            if (mailbox != null) {
                // The first pass must fill parentMap for every row before any callback runs,
                // because the callback walks ancestor chains that may point at later rows.
                mailbox.moveToFirst();
                do {
                    parentMap.put(mailbox.getInt(1),
                            mailbox.getInt(4));
                } while (mailbox.moveToNext());
                // The second pass copies each row the callback selects. An empty cursor, a null
                // callback or any failure stops the copy, and only the rows added so far are
                // returned.
                mailbox.moveToFirst();
                do {
                    Object[] values = new Object[MAILBOX_PROJECTION.length];
                    values[0] = mailbox.getInt(0);
                    values[1] =
                            mailbox.getInt(1);
                    values[2] =
                            mailbox.getString(2);
                    values[3] = mailbox.getInt(3);
                    values[4] =
                            mailbox.getInt(4);

                    // The callback receives the original mailbox id, not column 0.
                    if (callback.folderSelect((Integer) values[1], parentMap,
                            folderId)) {
                        c.addRow(values);
                    }
                } while (mailbox.moveToNext());
            }
        } catch (Exception e) {
            // ignore
        }
        return c;
    }

    /**
     * Crop a bitmap to a circle.
     *
     * @param context The Application context.
     * @param originalBitmap The bitmap to crop.
     * @param size The size to crop to.
     * @return The cropped Bitmap.
     */
    public static Bitmap cropToCircle(Context context, Bitmap originalBitmap, int size) {
        return cropToCircleWithInset(context, originalBitmap, size, 0);
    }

    /**
     * Crop a bitmap to a circle with inset.
     *
     * @param context The Application context.
     * @param originalBitmap The bitmap to crop.
     * @param size The size to crop to.
     * @param inset The inset of the bitmap within the circle, in pixels.
     * @return The cropped Bitmap.
     */
    public static Bitmap cropToCircleWithInset(Context context, Bitmap originalBitmap, int size,
            int inset) {
        // Draws the accent-coloured circle first. SRC_ATOP then paints the bitmap only where the
        // circle already has pixels, so the corners stay transparent. The accent colour shows
        // through the inset ring and through any transparent parts of the bitmap.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Target area for the source bitmap, e.g. size 100 and inset 10 give a bitmap drawn at
        // 10..90, 80 px square. The inset must stay below size / 2, or the rectangle is empty.
        Rect rect = new Rect(inset, inset, size - inset, size - inset);

        final RectF rectF = new RectF(0, 0, size, size);

        Paint paint = new Paint();
        paint.setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT));
        paint.setAntiAlias(true);

        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(originalBitmap, null, rect, paint);
        return output;
    }

    /**
     * Load a contact photo from the given contact URI.
     *
     * @param context The Application context.
     * @param photoUri The photo URI to load.
     * @param preferHighres If should load highres photo (might return the large format).
     * @return The bitmap, or NULL if not present or failure.
     */
    public static Bitmap loadContactPhoto(Context context, Uri photoUri, boolean preferHighres) {
        Bitmap pic = null;
        // Returns null when the URI is null, no photo stream exists, or the stream cannot be
        // decoded.
        if (photoUri != null) {
            final InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), photoUri, preferHighres);
            if (input != null) {
                pic = BitmapFactory.decodeStream(input, null, null);
                IOUtils.closeQuietly(input);
            }
        }
        return pic;
    }

    /**
     * Scales a bitmap down to the given size if it is larger in both dimensions.
     */
    public static Bitmap scaleDown(Bitmap src, int targetWidth, int targetHeight) {
        // Bounds are checked before the null test, so bad sizes throw even for a null bitmap.
        if (targetWidth < 1 || targetHeight < 1) {
            throw new IllegalArgumentException("Parameter can not be less than 1, but was ["
                    + targetWidth + "," + targetHeight + "]");
        }

        if (src == null) {
            return null;
        }

        Bitmap dst = src;
        final boolean biggerWidth = src.getWidth() > targetWidth;
        final boolean biggerHeight = src.getHeight() > targetHeight;

        // only scale down if needed
        if (biggerWidth && biggerHeight) {
            dst = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, false);
        }
        return dst;
    }

    /**
     * Replaces any new line, linefeed, carriage return with a space.
     *
     * @param data The string to be converted.
     * @return If new lines is found is shall be replaced with space.
     */
    public static CharSequence stripNewLinesAndTabs(CharSequence data) {
        // Null or empty input is returned as is. Otherwise the result is a CharSequence that may
        // not be a String.
        CharSequence returnData = data;
        if (!TextUtils.isEmpty(data)) {
            returnData = TextUtils.replace(data, ReplaceNewLineTabs.searchChars,
                    ReplaceNewLineTabs.replacements);
        }
        return returnData;
    }

    /**
     * The helper class that is responsible for replacing new lines with regular spaces.
     */
    private static class ReplaceNewLineTabs {
        // These arrays must have the same number of elements
        private static final String[] searchChars = { "\n", "\r", "\t" };
        /**
         * Matched to searchChars index by index, so each newline, carriage return or tab becomes
         * one space.
         */
        private static final String[] replacements = { " ", " ", " " };

        private static final Pattern newLinePattern = Pattern.compile("[\\t\\n\\r]");
    }

    public static Iterable<Cursor> cursorIterable(final Cursor cursor,
            final boolean shouldClose) {
        // Each iterator rewinds the same cursor to before the first row, so iterations share one
        // cursor position. With shouldClose, the cursor is closed the first time hasNext reports
        // false.
        return new Iterable<Cursor>() {
            public Iterator<Cursor> iterator() {
                return (Iterator<Cursor>) newCursorIterator(shouldClose, cursor);
            }
        };
    }

    /**
     * Extracts the text of the given clip
     */
    public static String extractClipText(ClipData clip) {
        // A null clip gives "". Each item's text is preferred over its URI. Items are joined with
        // no separator.
        StringBuilder stringBuilder = new StringBuilder();
        if (clip != null) {
            int itemCount = clip.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                ClipData.Item item = clip.getItemAt(i);
                String itemText = null;
                CharSequence itemTextCs = item.getText();
                if (itemTextCs != null) {
                    itemText = itemTextCs.toString();
                } else {
                    Uri itemUri = clip.getItemAt(i).getUri();
                    if (itemUri != null) {
                        itemText = itemUri.toString();
                    }
                }
                if (itemText != null) {
                    stringBuilder.append(itemText);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Injects the WebView meta data into the head of the given html
     */
    public static String injectWebViewMetaData(Context context, String html) {
        String metaData = context.getString(R.string.message_view_webview_meta_data);
        // Only the exact lowercase tags are found, and only the first match is changed. With no
        // tag present, the meta data is prepended.
        if (html.contains("<head>")) {
            return html.replaceFirst("<head>", "<head>" + metaData);
        } else if (html.contains("<body>")) {
            return html.replaceFirst("<body>", "<head>" + metaData + "</head><body>");
        } else if (html.contains("<html>")) {
            return html.replaceFirst("<html>", "<html><head>" + metaData + "</head>");
        }
        return metaData + html;
    }

    /**
     * Builds a string with all folder id from the passed cursor
     *
     * @param cursor A cursor of mailboxes
     * @param parentId The id of the mailbox that is the parent of the mailboxes in cursor
     * @return A string that can be passed in a query. The string will look like
     *         "6, 2, 12, 3, 34, 48". Notice we include parentId in the string
     */
    public static String buildIdList(MatrixCursor cursor, int parentId) {
        StringBuilder sb = new StringBuilder();
        // The parent id always comes first, e.g. parent 7 with rows 12 and 15 gives "7, 12, 15".
        // Values come from column 1, the original mailbox id.
        sb.append(Integer.toString(parentId));
        if (cursor != null && cursor.moveToFirst()) {
            do {
                sb.append(", ");
                sb.append(cursor.getInt(1));
            } while (cursor.moveToNext());
        }
        return sb.toString();
    }

    /**
     * Dumps the fragment's state to a string.
     * @param fragment The fragment to dump.
     * @return A String with the dumped fragment.
     */
    public static String dumpFragment(Fragment fragment) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The FileDescriptor is not connected to anything; all output goes through pw into sw.
        fragment.dump("", new FileDescriptor(), pw, new String[0]);
        return sw.toString();
    }

    /**
     * A cursor wrapper that records a stack trace when it is closed.
     */
    public static class CloseTraceCursorWrapper extends CursorWrapper {
        private Exception trace;

        private CloseTraceCursorWrapper(Cursor cursor) {
            super(cursor);
        }

        public static Cursor unwrap(Cursor cursor) {
            return cursor;
        }

        /* package */
        static CloseTraceCursorWrapper alwaysCreateForTest(Cursor cursor) {
            return new CloseTraceCursorWrapper(cursor);
        }

        public static Exception getTraceIfAvailable(Cursor cursor) {
            if (cursor instanceof CloseTraceCursorWrapper) {
                CloseTraceCursorWrapper mailstoreCursor = (CloseTraceCursorWrapper)cursor;
                return mailstoreCursor.trace;
            }
            return null;
        }

        public static void log(Cursor cursor) {
            if (cursor == null) return;
            if (cursor.isClosed()) {
                Elog.debugErrorWithThrowable(Utilities.class,
                        "Cursor was closed here: Cursor=" + cursor, getTraceIfAvailable(cursor));
            } else {
                Elog.printError(Utilities.class, "Cursor not closed.  Cursor=" + cursor);
            }
        }

        @Override
        public void close() {
            // Records where the cursor was closed so that a later use of the closed cursor can be
            // logged with this trace. Each close replaces the previous trace.
            trace = new Exception("STACK TRACE");
            super.close();
        }
    }

    public static long parseTimestamp(String timestampString) {
        // Fixed character offsets of a "yyyy-MM-ddTHH:mm:ss" style string. It must be at least 19
        // characters, and separator characters are not checked. The month is zero-based in
        // GregorianCalendar, so "04" becomes 3.
        GregorianCalendar cal = new GregorianCalendar(
                Integer.parseInt(timestampString.substring(0, 4)),
                Integer.parseInt(timestampString.substring(5, 7)) - 1,
                Integer.parseInt(timestampString.substring(8, 10)),
                Integer.parseInt(timestampString.substring(11, 13)),
                Integer.parseInt(timestampString.substring(14, 16)),
                Integer.parseInt(timestampString.substring(17, 19)));
        // Set before getTimeInMillis, so the fields are interpreted as GMT rather than the default
        // zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }

    /**
     * Wraps an html string with <html> and <body> tags.
     * It also adds the head string in the <head> </head> if present
     */
    public static String wrapHtml(String text, String headString) {
        // Null or empty text is returned unchanged, without tags.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // The capacity is only an initial size. The builder grows for the tags and escaping.
        StringBuilder tmp = new StringBuilder(text.length());
        // Wrap with html and body tags
        tmp.append("<html>");
        // The style block is added only when a head string is given.
        if (!TextUtils.isEmpty(headString)) {
            tmp.append("<head>");
            tmp.append(headString);
            tmp.append("</head>");
            // Body margins and word wrapping
            tmp.append("<style> body { margin: 0px 12px; word-wrap: break-word; } </style>");
        }
        tmp.append("<body>");
        tmp.append(Utilities.escapeHtml(text));
        tmp.append("</body></html>");

        return tmp.toString();
    }

    private static final Pattern HTML_ESCAPE_PATTERN =
            Pattern.compile("[<>&]| {2,}|\r?\n");

    /**
     * Escapes HTML and converts whitespace to HTML spacing characters to preserve white space.
     */
    public static String escapeHtml(String text) {
        final Matcher m = HTML_ESCAPE_PATTERN.matcher(text);
        if (m.find()) {
            final StringBuilder sb = new StringBuilder();
            int i = 0;
            do {
                final int start = m.start();
                // copy un-matched portion
                sb.append(text.substring(i, start));
                i = m.end();
                // Only the first character is needed to tell the kind of match, because every
                // alternative starts with a distinct character.
                final int cp = text.codePointAt(start);

                if (cp == ' ') {
                    // A run of N spaces becomes N-1 "&nbsp;" followed by one plain space, e.g.
                    // three spaces give "&nbsp;&nbsp; ", so the browser keeps the width but can
                    // still wrap.
                    final int len = i - start;
                    for (int j = 1; j < len; ++j) {
                        sb.append("&nbsp;");
                    }
                    sb.append(' ');

                } else if (cp == '\n' || cp == '\r') {
                    sb.append("<br>");

                } else if (cp == '<') {
                    sb.append("&lt;");

                } else if (cp == '>') {
                    sb.append("&gt;");

                } else if (cp == '&') {
                    sb.append("&amp;");
                }
            } while (m.find());
            // append un-matched tail
            sb.append(text.substring(i));
            return sb.toString();
        } else {
            return text;
        }
    }

    public static String stripNewLines(String str, String replacement) {
        // Null or empty input returns "", not null. Otherwise each tab, CR or LF is replaced, then
        // the ends are trimmed.
        String returnData = "";
        if (!TextUtils.isEmpty(str)) {
            returnData = ReplaceNewLineTabs.newLinePattern
                    .matcher(str).replaceAll(replacement).trim();
        }

        return returnData;
    }

    private static Iterator newCursorIterator(final boolean shouldClose, final Cursor c) {
        return new CursorIterator(c, shouldClose);
    }

    public static Set<Long> toLongSet(long[] a) {
        int size = a.length;
        // Duplicate values collapse into one entry. A null array throws.
        HashSet<Long> longSet = new HashSet<>(size);

        for (long aLong: a) {
            longSet.add(aLong);
        }
        return longSet;
    }

    public static abstract class ForEachAccount<TParent>
            extends BaseWeakTask<Void, Void, Long[], TParent> {

        @MainThread
        protected abstract void onAccount(long accountId);

        public ForEachAccount(@NonNull final Context context, @NonNull final TParent parent) {
            super(context, parent);
        }

        @Override
        protected final Long[] doInBackground(Void... params) {
            final Context context = getContext();
            if (context == null) return null;
            final ArrayList<Long> array = new ArrayList<>();
            try (final Cursor accounts = context.getContentResolver().query(Account.CONTENT_URI,
                    Account.ID_PROJECTION, null, null, null)) {
                while (accounts != null && accounts.moveToNext()) {
                    array.add(accounts.getLong(0));
                }
            }
            // The empty array only gives the type, so a new Long[] of the right length is
            // allocated.
            return array.toArray(EMPTY_LONG_ARRAY);
        }

        @Override
        protected final void onPostExecute(Long[] result) {
            // onComplete runs even when cancelled or without results, so cleanup placed there
            // always happens.
            if (result != null && !isCancelled()) {
                for (final long accountId : result) {
                    onAccount(accountId);
                }
            }
            onComplete();
        }

        @MainThread
        protected void onComplete() {}
    }
    public static final Long[] EMPTY_LONG_ARRAY = {};

    public static void scrollListViewLater(final Activity activity, final ListView view,
            final int position) {

        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The scroll runs on a later loop pass and is skipped if the activity is
        // finishing by then.
        new Handler().post(() -> scrollToPosition(activity, view, position));
    }

    private static void scrollToPosition(final Activity activity, final ListView view,
            final int position) {
        if (activity.isFinishing()) {
            return;
        }
        view.smoothScrollToPosition(position);
    }

    public static void cancelTask(EmailAsyncTask<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    public static boolean isDescendantOf(int folderId, SparseIntArray parentMap,
            long ancestorId) {
        // Walks up the parent chain until the ancestor is reached or a non-positive id ends it. A
        // folder missing from the map reads as parent 0. Example: map 5->3, 3->1, ancestor 1 gives
        // 3, then 1, so true.
        long parentId;
        do {
            parentId = parentMap.get(folderId);
            folderId = (int) parentId;
        } while (parentId != ancestorId && folderId > 0);
        return (parentId == ancestorId);
    }

    public static boolean isTasksAppInstalled(final Context context) {
        boolean available = ExternalApps.isExternalAppAvailable(context, ExternalApps.TASKS);
        if (!available && Logging.PROTOCOL_LOGGING) {
            com.velnenor.mail.log.Elog.verbose(Utilities.class, "Task application not installed");
        }
        return available;
    }

    public static long[] toLongArray(final Collection<Long> longs) {
        // A null element throws on unboxing.
        long[] ids = new long[longs.size()];
        int i = 0;
        for (long l : longs) {
            ids[i] = l;
            i++;
        }
        return ids;
    }

    public static long getContactIdForEmail(Context context, String emailAddress) {
        // Returns -1 when permission is missing, the address is empty, no contact matches, or the
        // query fails.
        if (!PermissionsHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
            Elog.info(Utilities.class,
                    "Trying to access contacts database, but no permission");
            return -1;
        }
        long contactId = -1;
        if (TextUtils.isEmpty(emailAddress)) {
            return contactId;
        }
        // Both sides are lowercased, so the match ignores case. With several matching contacts,
        // only the first row is used.
        try (Cursor cursor = context.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[] { Email.CONTACT_ID },
                        Email.MIMETYPE + " = ? AND lower("
                                + Email.DATA + ") = ?",
                        new String[] { Email.CONTENT_ITEM_TYPE,
                                emailAddress.toLowerCase(Locale.US) },
                        null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
            }
        } catch (Exception e) {
            Elog.errorFormattedWithThrowable(Utilities.class, e,
                    "Failed getting contact id from email: %s",
                    Elog.maskIfNotDebug(emailAddress));
        }
        return contactId;
    }

    public static boolean isAccountModificationAllowed(Context context) {
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Without a UserManager, modification is treated as allowed.
        return userManager == null || !userManager.hasUserRestriction(
                UserManager.DISALLOW_MODIFY_ACCOUNTS);
    }

    public static Intent createInsertEventIntent(Context context) {
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setType("vnd.android.cursor.item/event");
        // Null when no installed activity can insert a calendar event.
        return calendarIntent.resolveActivity(context.getPackageManager()) == null
                ? null
                : calendarIntent;
    }

    public static Intent createAppDetailsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    public static String getBestDatePattern(String pattern) {
        // Turns a skeleton such as "MMMd" into the default locale's ordering and separators.
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
    }
}
