/*
 * Stand-in for the tasks app's provider contract (com.velnenor.tasks, another app that is not
 * part of this project): the URIs that the Exchange engine reads and writes.
 */
package com.velnenor.provider;

import android.net.Uri;

public final class TasksContract {
    public static final String AUTHORITY = "com.velnenor.tasks.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private TasksContract() {
    }

    /** Tasks: one row a task, in a task list. */
    public static final class Tasks {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "tasks");
    }

    /** Task lists: one a synced account. */
    public static final class TaskLists {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "tasklists");
    }

    /** Reminders of tasks (task_id). */
    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "reminders");
    }

    /** Sync state of a sync adapter, one row an account (account_name, account_type, data). */
    public static final class SyncState {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "syncstate");
    }
}
