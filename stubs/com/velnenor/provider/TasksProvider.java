/*
 * Stand-in for the tasks app's content provider (authority com.velnenor.tasks.provider; the
 * tasks app is not part of this project). Keeps task lists, tasks, reminders and sync state in
 * SQLite. Changes made by the user (not by a sync adapter, see caller_is_syncadapter) mark the
 * task dirty; the user's deletes only mark it deleted until the sync adapter removes it.
 * Register it where a run needs tasks (Robolectric.setupContentProvider).
 */
package com.velnenor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TasksProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"tasks", "tasklists", "reminders", "syncstate"};

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(TasksContract.AUTHORITY, TABLES[i], i * 2);
            MATCHER.addURI(TasksContract.AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "tasks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tasklist_displayName TEXT, account_name TEXT, account_type TEXT,"
                        + " sync_tasks INTEGER, visible INTEGER, canOrganizerRespond INTEGER,"
                        + " canModifyTimeZone INTEGER, maxReminders INTEGER,"
                        + " allowedReminders TEXT, tasklist_color INTEGER,"
                        + " tasklist_timezone TEXT, ownerAccount TEXT)");
                db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tasklist_id INTEGER, _sync_id TEXT, sync_data2 TEXT,"
                        + " sync_data4 TEXT, subject TEXT, body TEXT, body_type TEXT,"
                        + " importance INTEGER, categories TEXT, complete INTEGER,"
                        + " date_completed INTEGER, due_date INTEGER, utc_due_date INTEGER,"
                        + " start_date INTEGER, utc_start_date INTEGER, has_reminder INTEGER,"
                        + " sensitivity INTEGER, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " task_id INTEGER, reminder_time INTEGER, utc_reminder_time INTEGER,"
                        + " method INTEGER)");
                db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, data BLOB,"
                        + " UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
                db.execSQL("CREATE VIEW tasks_view AS SELECT tasks.*, tasklists.account_name"
                        + " AS account_name, tasklists.account_type AS account_type FROM tasks"
                        + " LEFT JOIN tasklists ON tasks.tasklist_id = tasklists._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** Adds "_id = N" for an item URI to the selection. */
    private static String where(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String table = match / 2 == 0 ? "tasks_view" : TABLES[match / 2];
        Cursor c = mHelper.getReadableDatabase().query(table, projection,
                where(uri, match, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues cv = new ContentValues(values);
        if (match / 2 == 0 && !isSyncAdapter(uri)) {
            cv.put("dirty", 1);
        }
        long id = mHelper.getWritableDatabase().insert(TABLES[match / 2], null, cv);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.withAppendedPath(TasksContract.CONTENT_URI,
                TABLES[match / 2]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ContentValues cv = new ContentValues(values);
        if (match / 2 == 0 && !isSyncAdapter(uri) && !cv.containsKey("dirty")) {
            cv.put("dirty", 1);
        }
        int count = mHelper.getWritableDatabase().update(TABLES[match / 2], cv,
                where(uri, match, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, match, selection);
        int count;
        if (match / 2 == 0 && !isSyncAdapter(uri)) {
            // The user deleted the task: the sync adapter sends the delete to the server
            ContentValues cv = new ContentValues(2);
            cv.put("deleted", 1);
            cv.put("dirty", 1);
            count = db.update("tasks", cv, where, selectionArgs);
        } else if (match / 2 == 1) {
            // A task list goes with its tasks and their reminders
            db.delete("reminders", "task_id IN (SELECT _id FROM tasks WHERE tasklist_id IN"
                    + " (SELECT _id FROM tasklists" + (where != null ? " WHERE " + where : "")
                    + "))", selectionArgs);
            db.delete("tasks", "tasklist_id IN (SELECT _id FROM tasklists"
                    + (where != null ? " WHERE " + where : "") + ")", selectionArgs);
            count = db.delete("tasklists", where, selectionArgs);
        } else {
            if (match / 2 == 0) {
                db.delete("reminders", "task_id IN (SELECT _id FROM tasks"
                        + (where != null ? " WHERE " + where : "") + ")", selectionArgs);
            }
            count = db.delete(TABLES[match / 2], where, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        return (match % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + TABLES[match / 2];
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }
}
