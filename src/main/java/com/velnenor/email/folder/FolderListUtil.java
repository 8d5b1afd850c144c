/*
 * Static helpers that flatten the provider's mailbox rows into the folder-list cursor and read
 * that cursor's columns by name. addFolderRows walks the source cursor recursively. It emits each
 * accessible top-level folder and then that folder's descendants, one level deeper each, together
 * with separator rows, one user-mailboxes header and summary rows for folders that have children.
 * The recursion shares its state through three static fields rather than through parameters. The
 * rowType column tells rows apart: 0 is an accessible folder, 1 a section header, 2 any other
 * folder, 3 a summary row and 4 a separator.
 */
package com.velnenor.email.folder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.data.ClosingMatrixCursor;

import java.util.HashSet;

public class FolderListUtil {

    /**
     * Written into each separator's parent key. It is set to the row id on entry, and to each
     * top-level folder's id before that folder's descendants are added.
     */
    private static long parentId;

    /**
     * Each addFolderRows call sets this to its level argument plus one and lowers it on exit, so
     * the caller's value is back afterwards. The loader's -1 gives top-level rows level 0.
     */
    private static int indentLevel;

    /**
     * True until the user-mailboxes header is written. It is never set back to true inside a
     * build, so one build writes at most one header.
     */
    private static boolean userHeaderPending;

    public static float getLocalFolderAlpha(Context context) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(R.dimen.folder_list_item_local_folder_alpha, outValue, true);
        return outValue.getFloat();
    }

    public static int getIndentationPadding(Context context, Cursor c) {
        int level = getLevel(c);
        float indentationPadding = context.getResources().getDimension(
                R.dimen.folder_list_item_indentation_padding);
        // Example: level 2 with a padding of 12.5 gives a rounded 25.
        return Math.round(level * indentationPadding);
    }

    public static int findPositionById(Cursor cursor, long id) {
        // The scan starts on the row after the current one. On a match the cursor stays there;
        // otherwise it goes back to before the first row.
        while (cursor.moveToNext()) {
            long rowId = getId(cursor);
            if (rowId == id) {
                return cursor.getPosition();
            }
        }
        cursor.moveToPosition(-1);
        return -1;
    }

    public static Drawable getFolderIcon(Context context, long mailboxId, int type, boolean accent) {
        FolderProperties fp = FolderProperties.getInstance();
        if (accent) {
            return fp.getAccentIcon(context, mailboxId, type);
        } else {
            return fp.getIcon(context, mailboxId, type);
        }
    }

    public static String getUnreadCountText(Context context, int count) {
        String unreadText = context.getResources().getString(
                R.string.folder_list_unread_mail_count);
        // The resource string is the format pattern, and the count is its only argument.
        return (String.format(unreadText, count));
    }

    public static String getFolderDisplayName(Context context, int type, long mailboxId, String displayName) {
        return FolderProperties.getInstance().getDisplayName(
                context, type, mailboxId, displayName);
    }

    /**
     * Adds rows for a folder and a folder summary which summarizes the children of the folder.
     */
    private static void addFolderRowAndSummary(Context context, ClosingMatrixCursor result, int id,
            String displayName, int type, int parentKey, int unreadCount, int serverId, int childCount,
            int syncTime, int rowType, int synced, int level) {
        addRowFromInts(result, id, displayName, type, parentKey, unreadCount, serverId,
                childCount, syncTime, rowType, synced, level);
        // The summary row shows the FolderProperties display name, while the folder row keeps the
        // raw name.
        displayName = getFolderDisplayName(context, type, id, displayName);
        // The summary row has type 1, no child count and row type 3, one level deeper
        addRowFromInts(result, id, displayName, 1, parentKey, unreadCount,
                serverId, 0, syncTime, 3, synced, level + 1);
    }

    /**
     * Adds the rows for the folder at the cursor's position, preceded by a separator or
     * the user mailboxes section header where needed.
     */
    private static void addFolderRow(Context context, ClosingMatrixCursor result, Cursor c,
            boolean associateSeparator, int level) {
        boolean newHeaderNeeded = false;
        boolean headerNeeded = false;
        // Reads the source cursor by index: 0 id, 1 name, 2 type, 3 parent key, 4 unread, 5 server
        // id, 6 child count, 7 sync time, 8 synced.
        int type = c.getInt(2);
        if (type == 1) {
            // Only top-level calls pass associateSeparator as true, so the header can appear only
            // before a type-1 folder reached at the top level.
            if (userHeaderPending && associateSeparator) {
                newHeaderNeeded = true;
            }
        }
        if (newHeaderNeeded) {
            // The header's separator takes its id from the static parentId.
            addSeparatorRow(result, parentId);
            addSectionHeader(result, context.getString(R.string.mailbox_list_user_mailboxes));
            userHeaderPending = false;
            headerNeeded = true;
        }
        int convId = c.getInt(0);
        String displayName = c.getString(1);
        int parentKey = c.getInt(3);
        int unreadCount = c.getInt(4);
        int serverId = c.getInt(5);
        int childCount = c.getInt(6);
        int syncTime = c.getInt(7);
        boolean isLocal = isFolderAccessible(parentKey, type);
        int synced = c.getInt(8);
        // Accessible folders get their own separator, except when the header pair just supplied
        // one.
        if (isLocal && !headerNeeded) {
            addSeparatorRow(result, convId);
        }

        if (childCount > 0) {
            // Have summary/child rows
            childCount += 1;
            addFolderRowAndSummary(context, result, convId, displayName, type, parentKey,
                    unreadCount, serverId, childCount, syncTime, (isLocal ? 0 : 2),
                    synced, level);
        } else {
            // Don't have summary/child rows
            addRowFromInts(result, convId, displayName, type, parentKey, unreadCount,
                    serverId, childCount, syncTime, (isLocal ? 0 : 2), synced, level);
        }
    }

    /**
     * Adds top level and sublevel folders recursively to the given ClosingMatrixCursor.
     */
    public static void addFolderRows(Context context, ClosingMatrixCursor result, Cursor c,
            boolean hierarchyOnly, long parentKey, int level, long rowId, boolean userHeaderPending) {

        // Save params in temp class variables as the function of this method is recursive.
        FolderListUtil.userHeaderPending = userHeaderPending;
        FolderListUtil.parentId = rowId;
        // With the loader's level of -1, indentLevel becomes 0 here.
        indentLevel = level;
        indentLevel++;
        do {
            int pos = c.getPosition();

            int parentId = c.getInt(3);

            int id = c.getInt(0);
            int type = c.getInt(2);

            // At the top level, accessible rows start a subtree. In recursive calls hierarchyOnly
            // is true, so only inaccessible rows act, as possible children of parentKey.
            final boolean isTopLevelNode = !hierarchyOnly && isFolderAccessible(parentId, type);
            final boolean isSubNode = !isFolderAccessible(parentId, type);

            if (isTopLevelNode) {
                addFolderRow(context, result, c, true, indentLevel);

                // Save the parent id for a later use when adding separator.
                FolderListUtil.parentId = id;

                // Use recursion to iterate through sub-levels of the current node, if there are any.
                c.moveToFirst();
                addFolderRows(context, result, c, true, id, indentLevel, FolderListUtil.parentId,
                        FolderListUtil.userHeaderPending);
                c.moveToPosition(pos);
            } else if (isSubNode) {
                // Iterate the rows to find children of current node and render them.
                c.moveToPrevious();
                while (c.moveToNext()) {
                    long seekParentId = parentKey;
                    // Compares the row's parent key column with the parentKey argument, which is
                    // -1 at the top level.
                    if (seekParentId == c.getInt(3)) {
                        pos = c.getPosition();
                        addFolderRow(context, result, c, false, indentLevel);

                        // Use recursion to iterate through sub-levels of the current node, if there are any.
                        id = c.getInt(0);
                        c.moveToFirst();
                        addFolderRows(context, result, c, true, id, indentLevel, FolderListUtil.parentId,
                                FolderListUtil.userHeaderPending);
                        c.moveToPosition(pos);
                    }
                }
            }
        } while (c.moveToNext());
        // Decrease the indent level for each recursion step.
        indentLevel--;
    }

    private static void addRowFromInts(ClosingMatrixCursor result, int convId, String displayName,
            int type, int parentKey, int unreadCount, int serverId, int childCount,
            int syncTime, int rowType, int synced, int level) {
        addRow(result, convId, displayName, type, parentKey, unreadCount, serverId,
                childCount, syncTime, rowType, synced, level);
    }

    private static void addSeparatorRow(ClosingMatrixCursor result, long convId) {
        int type = -1;
        int index = -1;
        int rowType = 4;
        int synced = 0;
        int level = 0;
        // A separator uses convId as its id and the static parentId as its parent key, with -1 in
        // the count and sync columns.
        addRow(result, convId, null, type, parentId, index, index, index, index, rowType, synced, level);
    }

    public static void addRow(ClosingMatrixCursor result, long convId, String displayName, int type,
            long parentKey, int unreadCount, int serverId, int childCount, int syncTime, int rowType,
            int synced, int level) {
        // Values follow COLUMNS order, so level is added before synced even though the parameters
        // list them the other way round.
        result.newRow()
            .add(convId)
            .add(displayName)
            .add(type)
            .add(parentKey)
            .add(unreadCount)
            .add(serverId)
            .add(childCount)
            .add(syncTime)
            .add(rowType)
            .add(level)
            .add(synced);
    }

    private static void addSectionHeader(ClosingMatrixCursor result, String label) {
        int type = -1;
        long parentKey = -1;
        int index = -1;
        int rowType = 1;
        int synced = 0;
        int level = 0;
        long convId = -1;
        // The header carries its label as the display name, with -1 as its id and in its numeric
        // columns.
        addRow(result, convId, label, type, parentKey, index, index, index, index, rowType, synced, level);
    }

    public static boolean isFolderAccessible(long parentId, int type) {
        final boolean isTopLevelNode = parentId <= 0;
        final boolean isLocal = type == 1;

        // Examples: parent 0 with type 1 is accessible; parent 5 with type 1 is not; parent 5 with
        // type 3 is accessible.
        return isTopLevelNode || !isLocal;
    }

    public static boolean isSectionHeaderRow(Cursor cursor) {
        return getRowType(cursor) == 1;
    }

    public static boolean moveToPosition(Cursor cursor, int position) {
        return cursor != null && cursor.moveToPosition(position);
    }

    public static boolean hasExpandedRelation(Cursor c, HashSet<Long> expandedItems) {
        boolean hasExpandedRelation;
        final long parentKey = getParentKey(c);
        final long folderId = getId(c);

        final boolean hasExpandedParent = expandedItems.contains(parentKey);
        final boolean hasExpandedFolder = expandedItems.contains(folderId);
        // Returns true for a type-2 row whose parent key is not in the set, a summary row whose id
        // is not in the set, or a separator whose id and parent key are both absent.
        final boolean hasMissingParentFolder = isUserMailboxRow(c) && !hasExpandedParent;
        final boolean hasMissingLocalFolder = isLocalFolderRow(c) && !hasExpandedFolder;
        final boolean isFolderSubNode =
                isSeparatorRow(c) && !hasExpandedFolder && !hasExpandedParent;

        hasExpandedRelation = hasMissingParentFolder
                || hasMissingLocalFolder
                || isFolderSubNode;

        return hasExpandedRelation;
    }

    public static boolean hasUnreadMail(Cursor c) {
        return !isSectionHeaderRow(c) && getUnreadCount(c) > 0;
    }

    public static boolean isExpandedFolder(Cursor c, HashSet<Long> expandedItems) {
        // A summary row shares its folder's id, so rowType 3 is excluded and only the folder row
        // counts.
        return expandedItems.contains(getId(c)) && getRowType(c) != 3;
    }

    public static boolean isUnsynced(Cursor c) {
        // Section headers are skipped before their syncTime is read. For other rows, -2 in that
        // column makes the result true.
        boolean needsSync = isSectionHeaderRow(c) ? false : true;
        if (needsSync) {
            final int columnIndex = c.getColumnIndex("syncTime");
            return c.getInt(columnIndex) == -2;
        }
        return false;
    }

    public static boolean isUserMailboxRow(Cursor cursor) {
        return getRowType(cursor) == 2;
    }

    public static boolean isSeparatorRow(Cursor cursor) {
        return getRowType(cursor) == 4;
    }

    public static boolean isLocalFolderRow(Cursor cursor) {
        return getRowType(cursor) == 3;
    }

    public static int getRowType(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("rowType");
        return cursor.getInt(columnIndex);
    }

    public static String getFolderName(Cursor cursor) {
        return getDisplayName(cursor);
    }


    public static String getDisplayName(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("displayName");
        return cursor.getString(columnIndex);
    }


    public static int getUnreadCount(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("unreadCount");
        return cursor.getInt(columnIndex);
    }

    public static int getLevel(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("level");
        return cursor.getInt(columnIndex);
    }

    public static boolean hasChildren(Cursor cursor) {
        return getChildCount(cursor) > 0;
    }

    public static int getChildCount(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("childCount");
        return cursor.getInt(columnIndex);
    }

    public static int getMailboxType(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("type");
        return cursor.getInt(columnIndex);
    }

    /** The mailbox type of the folder row (0 for the inbox). */
    public static int getFolderType(Cursor cursor) {
        return getMailboxType(cursor);
    }

    public static long getId(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("_id");
        return cursor.getLong(columnIndex);
    }

    public static String getServerId(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("serverId");
        return cursor.getString(columnIndex);
    }

    public static long getParentKey(Cursor cursor) {
        final int columnIndex = cursor.getColumnIndex("parentKey");
        return cursor.getLong(columnIndex);
    }

    public static HashSet<Long> collectChildIds(Cursor c) {
        final HashSet<Long> children = new HashSet<Long>();

        // Example: with levels 1, 2, 3, 1 at positions 5 to 8 and the cursor on 5, the ids at 6
        // and 7 are collected. The cursor is left on position 8, or after the end when no row
        // stops the walk.
        final int level = getLevel(c);

        while (c.moveToNext()) {
            if (level >= getLevel(c)) {
                break;
            }
            children.add(getId(c));
        }
        return children;
    }
}
