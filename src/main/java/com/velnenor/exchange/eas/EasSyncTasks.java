/*
 * Synchronizes an account's tasks between the local tasks provider and the Exchange ActiveSync
 * server. The constructor finds or creates the account's task list, and the list id it records
 * scopes both the parser that applies server responses and the query for dirty local tasks.
 * writeRequest writes the sync options and then serializes each dirty task as an add, change or
 * delete. The local ids touched during that upload are kept in two lists that onSyncComplete turns
 * into provider updates and deletes. All provider writes go through buildSyncAdapterUri so they
 * are made as the sync adapter for this account.
 */
package com.velnenor.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.format.Time;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.AccountServiceProxy;
import com.velnenor.exchange.adapter.AbstractSyncParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.adapter.TaskSyncParser;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;
import com.velnenor.provider.TasksContract;
import com.velnenor.provider.TasksEntity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

public class EasSyncTasks extends EasSyncCollectionTypeBase {

    /**
     * Local ids of tasks sent as adds or changes in the current request; onSyncComplete resets
     * their dirty flag and then empties the list.
     */
    private final ArrayList<Long> updatedIds = new ArrayList<Long>();

    /**
     * Local ids of tasks sent as deletes in the current request; onSyncComplete removes these rows
     * from the provider and then empties the list.
     */
    private final ArrayList<Long> deletedIds = new ArrayList<Long>();

    /**
     * One-element selection args holding the task list id, used by sendDirtyTasks; null when the
     * task list query returned no cursor.
     */
    private final String[] taskListIdArgs;

    /**
     * Set as a side effect of findOrCreateTaskListId; -1 if a new list could not be inserted.
     */
    private long taskListId;

    private final String accountName;

    public EasSyncTasks(final Context context, final com.velnenor.emailcommon.provider.Account acct,
            final com.velnenor.emailcommon.provider.Mailbox mailbox) {
        super(acct.emailAddress);
        accountName = acct.emailAddress;
        // Must run in the constructor because createParser and sendDirtyTasks both depend on
        // taskListId and taskListIdArgs being set.
        taskListIdArgs = findOrCreateTaskListId(context, acct, mailbox);
    }

    /**
     * Adds the caller_is_syncadapter, account_name and account_type query parameters to a provider
     * uri, so the provider handles the call as a sync adapter write for that account.
     */
    public static Uri buildSyncAdapterUri(final Uri uri, final String name, final String accountType) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", name)
                .appendQueryParameter("account_type", accountType)
                .build();
    }

    /**
     * Renders epoch milliseconds as a GMT timestamp with a literal ".000Z" suffix, so milliseconds
     * are always dropped; for example 0 becomes "1970-01-01T00:00:00.000Z".
     */
    private String formatDate(final Long boxedTime) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Date date = new Date(boxedTime);
        return formatter.format(date);
    }

    /**
     * Deletes every task list owned by this account and account type; does nothing when the tasks
     * provider is not installed.
     */
    public static void removeAccountTaskLists(final Context context, final String accountEmail) {
        if (!TaskUtilities.isTaskProviderAvailable(context)) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        // The account email is SQL-escaped because it is concatenated into the where clause rather
        // than bound as an argument.
        final String where = "account_name=" + DatabaseUtils.sqlEscapeString(accountEmail) + " AND "
                + "account_type=" + DatabaseUtils.sqlEscapeString("com.velnenor.exchange");
        resolver.delete(buildSyncAdapterUri(TasksContract.TaskLists.CONTENT_URI, accountEmail,
                "com.velnenor.exchange"), where, null);
        Elog.info(EasSyncTasks.class, "Eas Tasks deleted");
    }

    /**
     * Writes one task's fields as serializer elements; each optional field is written only when
     * its column is present in the entity values.
     */
    private void serializeTask(final Entity entity, final String clientId, final Serializer serializer) {
        final ContentValues entityValues = entity.getEntityValues();
        final String body = entityValues.getAsString("body");
        // Line breaks in the body are sent as CRLF, so "a\nb" goes out as "a\r\nb".
        final String updatedBody = body.replaceAll("\n", "\r\n");
        serializer.start(1098);
        serializer.data(1094, "1").data(1099, updatedBody);
        serializer.end();
        serializer.data(608, entityValues.getAsString("subject"));
        if (entityValues.containsKey("importance")) {
            serializer.data(590, Integer.toString(entityValues.getAsInteger("importance")));
        }
        if (entityValues.containsKey("categories")) {
            // Categories are stored as one string split on backslashes; "Work\Home" produces two
            // category elements, and an empty string writes no category container at all.
            final StringTokenizer categories = new StringTokenizer(entityValues.getAsString("categories"),
                    "\\");
            if (categories.countTokens() > 0) {
                serializer.start(584);
                while (categories.hasMoreTokens()) {
                    serializer.data(585, categories.nextToken());
                }
                serializer.end();
            }
        }
        if (entityValues.containsKey("complete")) {
            final int complete = entityValues.getAsInteger("complete");
            final Long completedTime = entityValues.getAsLong("date_completed");
            // Completion is sent only for completed tasks that also have a completion time; an
            // incomplete task, or one without date_completed, writes neither element.
            final boolean send = (complete == 1) & (completedTime != null);
            if (send) {
                serializer.data(586, Integer.toString(complete));
                serializer.data(587, formatDate(completedTime));
            }
        }
        // The local and UTC due dates are written as a pair and only when both columns are
        // present.
        if (entityValues.containsKey("due_date") && entityValues.containsKey("utc_due_date")) {
            serializer.data(588, formatDate(entityValues.getAsLong("due_date")));
            serializer.data(589, formatDate(entityValues.getAsLong("utc_due_date")));
        }
        // Reminder times come from the entity's sub-values; only rows from the reminders uri with
        // a non-null utc_reminder_time are written.
        if (entityValues.containsKey("has_reminder")
                && entityValues.getAsInteger("has_reminder") == 1) {
            serializer.data(603, Integer.toString(entityValues.getAsInteger("has_reminder")));
            for (final Entity.NamedContentValues ncv : entity.getSubValues()) {
                final Uri u = ncv.uri;
                if (u.equals(TasksContract.Reminders.CONTENT_URI)) {
                    final Long reminderTime = ncv.values.getAsLong("utc_reminder_time");
                    if (reminderTime != null) {
                        serializer.data(604, formatDate(reminderTime));
                    }
                }
            }
        }
        if (entityValues.containsKey("sensitivity")) {
            serializer.data(605, Integer.toString(entityValues.getAsInteger("sensitivity")));
        }
        if (entityValues.containsKey("start_date")
                && entityValues.containsKey("utc_start_date")) {
            serializer.data(606, formatDate(entityValues.getAsLong("start_date")));
            serializer.data(607, formatDate(entityValues.getAsLong("utc_start_date")));
        }
    }

    /**
     * Looks up this account's task list by account name and type, creating one when none exists,
     * and returns its id as selection args while also setting taskListId.
     */
    private String[] findOrCreateTaskListId(final Context context,
            final com.velnenor.emailcommon.provider.Account acct,
            final com.velnenor.emailcommon.provider.Mailbox mailbox) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TasksContract.TaskLists.CONTENT_URI, new String[] {
                "_id"
            }, "("
                    + "account_name" + "=? AND "
                    + "account_type" + " =? " + ")",
                    new String[] {
                            acct.emailAddress, "com.velnenor.exchange"
                    }, null);
            // A null cursor means the provider could not be queried; the method returns null and
            // leaves taskListId unchanged.
            if (cursor == null) {
                Elog.warn(EasSyncTasks.class, "Task db currentlly not available.");
                return null;
            }
            // If several lists match, the first row returned is used.
            if (cursor.moveToFirst()) {
                taskListId = cursor.getLong(0);
            } else {
                taskListId = createTaskList(context, acct, mailbox);
            }
            final String[] taskListArgs = new String[] {
                Long.toString(taskListId)
            };
            return taskListArgs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a task list for the account with its display name, account color and the device's
     * current time zone, returning the new row id.
     */
    private long createTaskList(final Context context, final com.velnenor.emailcommon.provider.Account acct,
            final com.velnenor.emailcommon.provider.Mailbox mailbox) {
        final ContentValues taskListEntityValues = new ContentValues();
        taskListEntityValues.put("tasklist_displayName", acct.displayName);
        taskListEntityValues.put("account_name", acct.emailAddress);
        taskListEntityValues.put("account_type", "com.velnenor.exchange");
        taskListEntityValues.put("sync_tasks", 1);
        taskListEntityValues.put("visible", 1);
        taskListEntityValues.put("canOrganizerRespond", 0);
        taskListEntityValues.put("canModifyTimeZone", 0);
        taskListEntityValues.put("maxReminders", 1);
        taskListEntityValues.put("allowedReminders", "0,1");

        final AccountServiceProxy service = new AccountServiceProxy(context);
        taskListEntityValues.put("tasklist_color", service.getAccountColor(acct.id));
        taskListEntityValues.put("tasklist_timezone", Time.getCurrentTimezone());
        taskListEntityValues.put("ownerAccount", acct.emailAddress);
        final Uri insert = context.getContentResolver().insert(buildSyncAdapterUri(
                TasksContract.TaskLists.CONTENT_URI, acct.emailAddress, "com.velnenor.exchange"),
                taskListEntityValues);
        if (insert != null) {
            // The new task list's id is the second path segment of the returned uri
            mailbox.localCollectionId = insert.getPathSegments().get(1);
            return Long.parseLong(mailbox.localCollectionId);
        } else {
            return -1;
        }
    }

    @Override
    public int getCollectionType() {
        return 786432;
    }

    @Override
    public AbstractSyncParser createParser(final Context context,
            final com.velnenor.emailcommon.provider.Account account,
            final com.velnenor.emailcommon.provider.Mailbox folder, final InputStream inputStream) throws IOException {
        return new TaskSyncParser(context, context.getContentResolver(), inputStream, folder, account, taskListId);
    }

    @Override
    public void processItem(final Context context, final long mailboxId) {
        // Only records a sync status code on the mailbox; no item-level work is done here.
        com.velnenor.emailcommon.provider.Mailbox.updateSyncStatus(context, mailboxId, 67);

    }

    /**
     * Applies the local bookkeeping for the last upload: sent tasks lose their dirty flag and
     * deleted ones are removed.
     */
    @Override
    public void onSyncComplete(final Context context, final com.velnenor.emailcommon.provider.Account account) {
        final ContentResolver cr = context.getContentResolver();
        if (!updatedIds.isEmpty()) {
            final ContentValues cv = new ContentValues();
            cv.put("dirty", 0);
            for (final long id : updatedIds) {
                cr.update(
                        buildSyncAdapterUri(ContentUris.withAppendedId(TasksContract.Tasks.CONTENT_URI, id),
                                accountName, "com.velnenor.exchange"), cv, null, null);
            }
        }
        if (!deletedIds.isEmpty()) {
            for (final long id : deletedIds) {
                cr.delete(buildSyncAdapterUri(ContentUris.withAppendedId(TasksContract.Tasks.CONTENT_URI, id),
                        accountName, "com.velnenor.exchange"), null, null);
            }
        }
        // Both lists are cleared so ids are not reapplied on the next sync.
        deletedIds.clear();
        updatedIds.clear();

    }

    /**
     * Queries dirty tasks in this task list and writes one command per task, recording local ids
     * for onSyncComplete.
     */
    protected void sendDirtyTasks(final Context context, final Serializer s) {
        // Put dirty tasks into the sync queue
        EntityIterator iterator = null;
        try {
            final ContentResolver cr = context.getContentResolver();
            final Cursor c = cr.query(
                    buildSyncAdapterUri(TasksContract.Tasks.CONTENT_URI, accountName, "com.velnenor.exchange"),
                    null, "dirty=1 AND tasklist_id=?",
                    taskListIdArgs, null);
            if (c != null) {
                iterator = TasksEntity.newEntityIterator(c, cr);
            }
            // The enclosing collection element is opened lazily on the first dirty task and closed
            // at the end only if it was opened, so a sync with no local changes writes no commands
            // element.
            boolean first = true;
            final ContentValues updateValues = new ContentValues();
            while ((iterator != null) && iterator.hasNext()) {
                final Entity entity = iterator.next();
                final ContentValues entityValues = entity.getEntityValues();
                updatedIds.add(entityValues.getAsLong("_id"));

                // Send this task to the server
                String version;
                // A task keeps its stored client id; a random UUID is generated only when none was
                // saved yet.
                String clientId = entityValues.getAsString("sync_data2");
                if (clientId == null) {
                    UUID uuid;
                    uuid = UUID.randomUUID();
                    clientId = uuid.toString();
                }
                if (first) {
                    s.start(22);
                    Elog.info(EasSyncTasks.class, "Sending Tasks changes to the server");
                    first = false;
                }
                final long localId = entityValues.getAsLong("_id");
                final String serverId = entityValues.getAsString("_sync_id");
                // A task without a server id has never reached the server, so it is sent as an
                // add; the deleted flag is only consulted for rows that already have a server id.
                if (serverId == null) {
                    // This is a new task; send it with its clientId
                    Elog.debugFormattedWithClass(EasSyncTasks.class, "Creating new task with clientId: %s", clientId);
                    s.start(7).data(12, clientId);

                    // And save the clientId and an initial version in the task
                    updateValues.clear();
                    // Storing the client id and version "0" before the response arrives lets later
                    // passes reuse the same client id for this row.
                    updateValues.put("sync_data2", clientId);
                    updateValues.put("sync_data4", "0");
                    cr.update(
                            buildSyncAdapterUri(
                                    ContentUris.withAppendedId(TasksContract.Tasks.CONTENT_URI, localId),
                                    accountName, "com.velnenor.exchange"), updateValues,
                            null, null);
                } else {
                    if (entityValues.getAsInteger("deleted") == 1) {
                        Elog.verbose(EasSyncTasks.class, "Deleting task with serverId: " + serverId);
                        // A delete needs only the server id, so its element is closed here and the
                        // loop skips the task body.
                        s.start(9).data(13, serverId).end();
                        deletedIds.add(localId);
                        continue;
                    }
                    Elog.info(EasSyncTasks.class, "Upsync change to tasks with serverId: " + serverId);
                    // The stored version is incremented on each upload: "3" becomes "4", while a
                    // missing or non-numeric value restarts at "0".
                    final String storedVersion = entityValues.getAsString("sync_data4");
                    if (storedVersion == null) {
                        version = "0";
                    } else {
                        try {
                            int v = Integer.parseInt(storedVersion) + 1;
                            version = Integer.toString(v);
                        } catch (final NumberFormatException e) {
                            version = "0";
                            Elog.warn(EasSyncTasks.class, "NumberFormatException while reading version number");
                        }
                    }

                    updateValues.clear();
                    updateValues.put("sync_data4", version);
                    // The entity copy is updated too so its values match what was written to the
                    // provider.
                    entityValues.put("sync_data4", version);
                    cr.update(
                            buildSyncAdapterUri(
                                    ContentUris.withAppendedId(TasksContract.Tasks.CONTENT_URI, localId),
                                    accountName, "com.velnenor.exchange"), updateValues,
                            null, null);
                    s.start(8).data(13, serverId);
                }
                s.start(29);
                serializeTask(entity, clientId, s);
                // The first end closes the application-data element, the second closes the add or
                // change element opened above.
                s.end().end();
                updatedIds.add(localId);
            }
            if (!first) {
                s.end();
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    /**
     * In looping mode no options or local changes are written.
     */
    @Override
    public void writeRequest(final Context context, final Serializer s, final double protocolVersion,
            final com.velnenor.emailcommon.provider.Account acct,
            final com.velnenor.emailcommon.provider.Mailbox folder, final boolean loopingMode, final int windowSize)
            throws IOException {
        if (!loopingMode) {
            sendWithWindowSize(s, windowSize, protocolVersion);
            sendDirtyTasks(context, s);
        }
    }

    /**
     * Scales the requested window by ten and caps it: 51 becomes 510, 52 becomes 520 and is cut to
     * 512, and 53 becomes 530, which exceeds 522 and throws.
     */
    protected void sendWithWindowSize(final Serializer s, final int windowSize,
            final double protocolVersion) throws IOException {
        int newWindowSize;
        // Scale the requested window size; give up beyond 522, cap the request at 512
        newWindowSize = windowSize * 10;
        if (newWindowSize > 522) {
            throw new IOException("Max window size reached and still no data");
        }
        if (newWindowSize >= 512) {
            newWindowSize = 512;
        }
        writeSyncOptions(s, null, protocolVersion, newWindowSize);
    }

    @Override
    public boolean isSyncNeeded(final Context mContext) {
        // A sync is needed only when the stored sync key for tasks equals "0", compared without
        // regard to case.
        final boolean needed = getSyncKey(mContext, TasksContract.CONTENT_URI, TasksContract.SyncState.CONTENT_URI)
                .equalsIgnoreCase("0");
        if (needed) {
            Elog.debug(EasSyncTasks.class, "Tasks Provider wiped is 0");
        }
        return needed;
    }

    @Override
    public void prepare(final Context context) {

        // Stores the sync key through the sync-state uri tagged with the base class's account name
        // and type.
        setSyncKey(context, "com.velnenor.tasks.provider",
                buildSyncAdapterUri(TasksContract.SyncState.CONTENT_URI, account.name, account.type));
    }
}
