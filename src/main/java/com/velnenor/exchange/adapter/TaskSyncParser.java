/*
 * Turns a server sync response for one task list into a batch of tasks-provider operations and
 * applies the batch in one call. parseOptions walks the add, change and delete containers. Adds
 * and changes go to parseTask, and deletes go to a lookup by server id; all of them append to the
 * operations list held by the instance. parseAddRequest handles the reply for locally created
 * tasks by queuing updates that stamp the server id. Local rows are found with queries on the
 * plain tasks URI, while writes go through account-scoped sync-adapter URIs. Nothing reaches the
 * provider until commitChanges runs after parsing.
 */
package com.velnenor.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.eas.EasSyncTasks;
import com.velnenor.exchange.utility.EasLogManager;
import com.velnenor.mail.log.Elog;
import com.velnenor.provider.TasksContract;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

public class TaskSyncParser extends AbstractSyncParser {
    /**
     * Only the row id is fetched, so every lookup reads it with getLong(0).
     */
    private static final String[] projection = new String[] { "_id" };

    /**
     * One shared instance reserves a task's slot in the list while its fields are parsed;
     * parseTask then either overwrites that slot with the real insert or removes it, so the
     * instance itself is not applied by that path.
     */
    private static final AbstractSyncAdapter.Operation placeholderOperation =
            new AbstractSyncAdapter.Operation(ContentProviderOperation.newInsert(Uri.EMPTY));

    protected static class TaskOperationList extends ArrayList<AbstractSyncAdapter.Operation> {

        private static final long serialVersionUID = 1L;

        /**
         * Index of the most recent operation added through addOperation; reminders parsed
         * afterwards are tied to it. It starts at 0, so a reminder queued before any task would
         * point at index 0.
         */
        private int mTasksStart = 0;

        /**
         * Returns the index the delete lands at, taken as the size before adding; parseTask keeps
         * it so an invalid task can also drop its delete.
         */
        public int deleteTask(long taskId, Uri taskContentUri) {
            int ret = size();
            addDeleteOperation(taskId, taskContentUri);
            return ret;
        }

        /**
         * Records and returns the index of op. Example: with three queued operations, op goes to
         * index 3 and 3 is returned.
         */
        public int addOperation(AbstractSyncAdapter.Operation op) {
            mTasksStart = size();
            add(op);
            return mTasksStart;
        }

        /**
         * Queues a reminder insert that carries the task_id column name and the index of its
         * task's operation rather than a row id, since the task itself is still only a queued
         * insert.
         */
        public void addReminderForTask(long time, long timeUtc, int reminderOffset,
                Uri uri) {
            ContentProviderOperation.Builder b = ContentProviderOperation
                    .newInsert(uri)
                    .withValue("reminder_time", time)
                    .withValue("utc_reminder_time",
                            timeUtc)
                    .withValue("method",
                            1);
            add(new AbstractSyncAdapter.Operation(b, "task_id", reminderOffset));
        }

        /**
         * Links the reminder to the last task registered by addOperation, so it only makes sense
         * while that task's fields are being parsed.
         */
        public void addReminder(long time, long timeUtc, Uri uri) {
            addReminderForTask(time, timeUtc, mTasksStart, uri);
        }

        public void addDeleteOperation(long taskId, Uri contentUri) {
            ContentProviderOperation.Builder b = ContentProviderOperation
                    .newDelete(ContentUris
                            .withAppendedId(contentUri, taskId));
            add(new AbstractSyncAdapter.Operation(b));
        }
    }

    private final long taskListId;

    private final Uri tasksUri = TasksContract.Tasks.CONTENT_URI;

    private final Uri accountTasksUri;

    private final Uri accountRemindersUri;

    private final TaskOperationList operations;

    /**
     * Reused by both query helpers, so each query overwrites the previous argument and lookups
     * must not overlap.
     */
    private final String[] selectionArgs = new String[1];

    public TaskSyncParser(Context context, ContentResolver resolver, InputStream in,
            Mailbox mailbox, Account account, long taskListId) throws IOException {
        super(context, resolver, in, mailbox, account);
        this.taskListId = taskListId;
        // Writes use these account-scoped sync-adapter URIs built from the account's email
        // address, while lookups go through the plain tasksUri.
        accountTasksUri = EasSyncTasks.buildSyncAdapterUri(TasksContract.Tasks.CONTENT_URI,
                account.emailAddress, "com.velnenor.exchange");
        accountRemindersUri = EasSyncTasks.buildSyncAdapterUri(
                TasksContract.Reminders.CONTENT_URI, account.emailAddress, "com.velnenor.exchange");
        operations = new TaskOperationList();
    }

    /**
     * Finds a locally created task by the client id kept in sync_data2; the caller closes the
     * cursor.
     */
    private Cursor queryByClientId(String clientId) {
        selectionArgs[0] = clientId;
        return contentResolver.query(tasksUri, projection, "sync_data2"
                + "=?", selectionArgs, null);
    }

    /**
     * Finds the local row whose _sync_id holds the given server id; the caller closes the cursor.
     */
    private Cursor queryBySyncId(String syncId) {
        selectionArgs[0] = syncId;
        return contentResolver.query(tasksUri, projection, "_sync_id"
                + "=?", selectionArgs, null);
    }

    /**
     * Queues one delete for each server id in the container that has a matching local row; unknown
     * ids are skipped. Any failure, including a null cursor, is caught and logged so the remaining
     * ids are still processed.
     */
    public void parseDeletes(TaskOperationList ops) throws IOException {
        while (nextTag(9) != END) {
            if (tag == 13) {
                String serverId = getValue();
                Cursor c = null;
                try {
                    c = queryBySyncId(serverId);
                    if (c.moveToFirst()) {
                        Elog.logInfo(TaskSyncParser.class, "Deleting " + serverId);
                        long id = c.getLong(0);
                        ops.addDeleteOperation(id, accountTasksUri);
                    }
                } catch (Exception ex) {
                    Elog.logInfo(TaskSyncParser.class, "Exception caught while reading account db "
                            + serverId);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                skipTag();
            }
        }
    }

    /**
     * The server id read earlier in the container is passed to parseTask with withOpToRemove set,
     * so an existing row is replaced by a delete plus a fresh insert.
     */
    public void parseChanges(TaskOperationList ops) throws IOException {
        String serverId = null;
        while (nextTag(8) != END) {
            if (tag == 13) {
                serverId = getValue();
            } else if (tag == 29) {
                Elog.logInfo(TaskSyncParser.class, "changing task " + serverId);
                parseTask(serverId, ops, true);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Same walk as parseChanges, but new tasks are inserted without looking for an existing row.
     */
    public void parseAddTasks(TaskOperationList ops) throws IOException {
        String serverId = null;
        while (nextTag(7) != END) {
            if (tag == 13) {
                serverId = getValue();
            } else if (tag == 29) {
                parseTask(serverId, ops, false);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Returns the local row id for serverId, or -1 when no row matches or the query fails.
     */
    private long findTaskId(String serverId) {
        long ret = -1;
        Cursor c = null;
        try {
            c = queryBySyncId(serverId);
            if (c != null && c.moveToFirst())
                ret = c.getLong(0);
        } catch (Exception ex) {
            Elog.logInfo(TaskSyncParser.class, "Exception caught while reading account db" + serverId);
        } finally {
            if (c != null)
                c.close();
        }
        return ret;
    }

    /**
     * Dispatches each child container to its handler; all of them append to the shared operations
     * list.
     */
    @Override
    public void parseOptions() throws IOException {
        while (nextTag(22) != END) {
            if (tag == 7) {
                parseAddTasks(operations);
            } else if (tag == 9) {
                parseDeletes(operations);
            } else if (tag == 8) {
                parseChanges(operations);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Rejects a task with no subject, or one marked complete (value 1) without a completion date.
     * Both checks run so that each problem gets logged.
     */
    boolean isValid(ContentValues cv) {
        boolean isOK = true;
        // Task must have Subject
        if (cv.getAsString("subject") == null) {
            logInvalidTask(cv, "SUBJECT is none");
            isOK = false;
        }
        // A completed task must have a completion date
        if (cv.containsKey("complete") && cv.getAsInteger("complete") == 1) {
            if (!cv.containsKey("date_completed")) {
                logInvalidTask(cv, "Exception missing COMPLETED DATE");
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * Logs only the column names, not their values, and only when EasLogManager.DEBUG is set.
     */
    private void logInvalidTask(ContentValues cv, String message) {
        if (EasLogManager.DEBUG) {
            StringBuilder vs = new StringBuilder();
            vs.append("Task invalid, " + message + ", skipping: Columns = ");
            for (Map.Entry<String, Object> v : cv.valueSet()) {
                vs.append(v.getKey());
                vs.append('/');
            }
            Elog.logInfo(TaskSyncParser.class, vs.toString());
        }
    }

    private void setDefaultSubject(ContentValues cv) {
        if (cv.getAsString("subject") == null)
            cv.put("subject", "");
    }

    /**
     * Builds one task insert from the current container. The first child tag triggers the setup:
     * for a change, the existing row's delete is queued and its index kept, then the shared
     * placeholder reserves the task's index, and reminders parsed later go after it. Example: with
     * five queued ops, a change to an existing row puts the delete at 5, the placeholder at 6 and
     * two reminders at 7 and 8.
     */
    void parseTask(String serverId, TaskOperationList ops, boolean withOpToRemove)
            throws IOException {
        ContentValues cv = new ContentValues();
        cv.put("tasklist_id", taskListId);
        cv.put("_sync_id", serverId);
        // Server-originated tasks get the string 0 here; loadSyncOptions matches client-created
        // tasks on this column.
        cv.put("sync_data2", 0 + "");
        int taskOp = -1;
        boolean addNew = true;
        int deletion = -1;
        while (nextTag(29) != END) {
            // Runs on the first child only, since addNew is cleared below; an empty container
            // queues nothing at all.
            if (withOpToRemove && addNew) {
                long id = findTaskId(serverId);
                if (id > 0) {
                    Elog.logInfo(TaskSyncParser.class, "Changing (delete/add) task " + serverId);
                    deletion = ops.deleteTask(id, accountTasksUri);
                }
            }
            if (addNew) {
                taskOp = ops.addOperation(placeholderOperation);
                // added new operation placeholder so mark for not adding again
                addNew = false;
            }
            if (!parseTaskField(cv, ops)) {
                skipTag();
            }
        }

        // taskOp stays -1 when the container had no children, so no insert is built.
        if (taskOp >= 0) {
            setDefaultSubject(cv);
            if (!isValid(cv)) {
                // Drops the placeholder and every reminder queued after it; removing at taskOp
                // repeatedly shifts the rest down. With taskOp 6 and size 9, three removals clear
                // indices 6 to 8. The delete sits below taskOp, so its index is still valid, and
                // removing it keeps the old row.
                int opsToRemove = ops.size() - taskOp;
                Elog.logInfo(TaskSyncParser.class, "Removing " + opsToRemove + " inserts from ops list");
                for (int i = 0; i < opsToRemove; i++) {
                    ops.remove(taskOp);
                }
                if (deletion >= 0) {
                    ops.remove(deletion);
                    Elog.logInfo(TaskSyncParser.class, "Removing deletion ops from ops list");
                }
            } else {
                // Replaces the placeholder in place, so reminder indices that point at taskOp stay
                // correct.
                ops.set(taskOp, new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newInsert(accountTasksUri).withValues(cv)));
            }
        }
        addDelete(ops, TasksContract.Tasks.CONTENT_URI);
    }

    /**
     * Stores one recognised field and returns true; for any other tag it returns false so the
     * caller skips it. A date that fails to parse is logged and left out of cv, and because its
     * value was already consumed, parsing carries on.
     */
    private boolean parseTaskField(ContentValues cv, TaskOperationList ops)
            throws IOException {
        switch (tag) {
            case 608:
                String subject = getValue();
                cv.put("subject", subject);
                break;
            case 606:
                String startDate = "";
                try {
                    startDate = getValue();
                    long start = Utility.parseDateTimeToMillis(startDate);
                    cv.put("start_date", start);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_START_DATE field.", e);
                }
                break;
            case 607:
                String utcDate = "";
                try {
                    utcDate = getValue();
                    long date = Utility.parseDateTimeToMillis(utcDate);
                    cv.put("utc_start_date", date);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_UTC_START_DATE field.", e);
                }
                break;
            case 588:
                String dueDate = "";
                try {
                    dueDate = getValue();
                    long due = Utility.parseDateTimeToMillis(dueDate);
                    cv.put("due_date", due);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_DUE_DATE field.", e);
                }
                break;
            case 589:
                String utcDueDate = "";
                try {
                    utcDueDate = getValue();
                    long date = Utility.parseDateTimeToMillis(utcDueDate);
                    cv.put("utc_due_date", date);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_UTC_DUE_DATE field.", e);
                }
                break;
            case 590:
                cv.put("importance", getValueInt());
                break;
            case 603:
                cv.put("has_reminder", getValueInt());
                break;
            case 604:
                String reminderTime = "";
                try {
                    reminderTime = getValue();
                    long time = Utility.parseDateTimeToMillis(reminderTime);
                    // The same parsed time fills both the local and the UTC reminder columns.
                    ops.addReminder(time, time, accountRemindersUri);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_REMINDER_TIME field.", e);
                }
                break;
            case 586:
                cv.put("complete", getValueInt());
                break;
            case 587:
                String completedDate = "";
                try {
                    completedDate = getValue();
                    final long date = Utility.parseDateTimeToMillis(completedDate);
                    cv.put("date_completed", date);
                } catch (ParseException e) {
                    Elog.logException(TaskSyncParser.class, "Parse error for TASK_DATE_COMPLETED field.", e);
                }
                break;
            case 1098:
                parseBody(cv);
                break;
            case 584:
                parseCategories(cv);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Appends a backslash after every category, e.g. Work and Home give Work\Home\; an empty
     * container stores an empty string.
     */
    private void parseCategories(ContentValues cv) throws IOException {
        StringBuilder categories = new StringBuilder();
        while (nextTag(584) != END) {
            if (tag == 585) {
                categories.append(getValue());
                categories.append("\\");
            } else {
                skipTag();
            }
        }
        cv.put("categories", categories.toString());
    }

    /**
     * Applies the whole queued batch in one call to the tasks provider authority.
     */
    @Override
    public void commitChanges() throws IOException {
        try {
            applyOperations(contentResolver, "com.velnenor.tasks.provider", operations);
        } catch (RemoteException e) {
            // We'll try again later
            throw new IOException("Remote exception caught; will retry");
        } catch (IllegalArgumentException e) {
            // A rejected batch is logged and not rethrown, so its operations are not retried.
            Elog.errorFormattedWithThrowable(TaskSyncParser.class, e, "Failed saving ops to tasks provider for %s",
                    account.emailAddress);
        }
    }

    /**
     * The body type is stored as soon as it is seen; the body text is stored after the loop and
     * defaults to empty when absent.
     */
    private void parseBody(ContentValues cv) throws IOException {
        String body = null;
        String type = null;
        while (nextTag(1098) != END) {
            switch (tag) {
                case 1099:
                    body = getValue();
                    break;
                case 1094:
                    type = getValue();
                    cv.put("body_type", type);
                    break;
                default:
                    skipTag();
            }
        }

        if (body == null)
            body = "";

        // Normalises CRLF line ends, e.g. a\r\nb becomes a\nb.
        body = body.replace("\r\n", "\n");
        cv.put("body", body);
    }

    /**
     * Handles the server's reply to tasks sent from this client: one child kind stamps server ids,
     * the other reports change results.
     */
    @Override
    public void parseAddRequest() throws IOException {
        while (nextTag(6) != END) {
            if (tag == 7) {
                loadSyncOptions();
            } else if (tag == 8) {
                parseChangeResponse();
            } else
                skipTag();
        }
    }

    /**
     * Both ids are needed: the task whose sync_data2 matches clientId gets serverId as its
     * _sync_id. If no row matches, nothing is queued.
     */
    public void loadSyncOptions() throws IOException {
        // First of all I get the server taskId for the message i just saved
        String clientId = null;
        String serverId = null;
        while (nextTag(7) != END) {
            switch (tag) {
                case 12:
                    clientId = getValue();
                    break;
                case 13:
                    serverId = getValue();
                    break;
                case 14:
                    // The status is read but not used
                    getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        if (clientId == null || serverId == null)
            return;

        Cursor c = queryByClientId(clientId);
        try {
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("_sync_id", serverId);
                cv.put("sync_data2", clientId);
                long id = c.getLong(0);
                // Queued on the shared list, so the update is applied by commitChanges together
                // with any other pending operations.
                operations.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(accountTasksUri, id)).withValues(cv)));
                Elog.logInfo(TaskSyncParser.class, "New Task " + clientId + " was given serverId: "
                        + serverId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Only logs: a response carrying both a server id and a status is written as a failure,
     * whatever the status, and nothing is queued.
     */
    public void parseChangeResponse() throws IOException {
        String serverId = null;
        String status = null;
        while (nextTag(8) != END) {
            switch (tag) {
                case 13:
                    serverId = getValue();
                    break;
                case 14:
                    status = getValue();
                    break;
                default:
                    skipTag();
            }
        }

        if (serverId == null || status == null)
            return;

        Elog.logInfo(TaskSyncParser.class, "Changed task " + serverId + " failed with status: " + status);
    }
}
