/*
 * Supplies drawer strings and reads fields of the row a cursor currently points at, each helper
 * reading one named column. The rowType and type predicates all build on getRowType and
 * getMailboxType. getRowId, getAccountId and getMailboxType return -1 when the cursor is before
 * the first or after the last row, while the other readers assume a valid position.
 * getMessageCount chooses between a column read and the combined view's cursor extras.
 */
package com.velnenor.email.utils;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.navigationdrawer.NavigationDrawerAdapter;
import com.velnenor.emailcommon.provider.Account;

/**
 * Util methods used by the NavigationDrawer and its children
 */
public class NavigationDrawerUtil {
    /**
     * Gets the account push hint text
     */
    public static String getAccountPushHint(Context context) {
        // Returns the same resource string whatever the account, since no account state is
        // consulted.
        return context
                .getString(R.string.email_string_mailbox_list_account_push_account_hint_txt);
    }

    /**
     * Gets the selector title based on whether the Inbox folder is displayed
     */
    public static String getSelectorTitle(Context context, boolean isInboxDisplayed) {
        return isInboxDisplayed ? context.getString(R.string.account_folder_list_summary_inbox) :
                context.getString(R.string.mailbox_list_account_selector_combined_view);
    }

    /**
     * Checks whether the folder is shown. The account's static-folders set holds the hidden
     * folders, so a folder is shown when its id is not in that set.
     */
    public static boolean isMailboxShown(Context context, long accountId,
            long mailboxId) {
        // A mailbox counts as shown unless its id is in the hidden set, so an id missing from that
        // set is reported shown.
        return !Preferences.getPreferences(context)
                .getStaticFolders(accountId).contains(mailboxId);
    }
    
    /**
     * Because getMailboxType yields -1 off a row, this and the other mailbox-type checks return
     * false there rather than reading the column.
     */
    public static boolean isDraftsMailbox(Cursor cursor) {
        return getMailboxType(cursor) == 3;
    }
    
    public static boolean isOutboxMailbox(Cursor cursor) {
        return getMailboxType(cursor) == 4;
    }
    
    public static boolean isInboxMailbox(Cursor cursor) {
        return getMailboxType(cursor) == 0;
    }
    
    public static boolean isTrashMailbox(Cursor cursor) {
        return getMailboxType(cursor) == 6;
    }

    /**
     * getRowType has no position guard, so this and every row-type check below need the cursor on
     * a valid row.
     */
    public static boolean isAccountRow(Cursor cursor) {
        return getRowType(cursor) == 0L;
    }
    
    public static boolean isPendingAccountRow(Cursor cursor) {
        return getRowType(cursor) == 11L;
    }
    
    /**
     * True for row types 1, 8, 6 or 7, through the three helpers it delegates to.
     */
    public static boolean isSystemFolderRow(Cursor cursor) {
        return isRowType1Or8(cursor) || isRowType6(cursor) || isRowType7(cursor);
    }
    
    public static boolean isRowType1Or8(Cursor cursor) {
        long rowType = getRowType(cursor);
        return rowType == 1L || rowType == 8L;
    }
    
    public static boolean isRowType4(Cursor cursor) {
        return getRowType(cursor) == 4L;
    }
    
    public static boolean isRowType6(Cursor cursor) {
        return getRowType(cursor) == 6L;
    }
    
    public static boolean isRowType3(Cursor cursor) {
        return getRowType(cursor) == 3L;
    }
    
    public static boolean isRowType7(Cursor cursor) {
        return getRowType(cursor) == 7L;
    }
    
    public static boolean isRowType3Or4(Cursor cursor) {
        long rowType = getRowType(cursor);
        return rowType == 4L || rowType == 3L;
    }
    
    public static boolean isCombinedAccount(Cursor cursor) {
        // Compares against the combined view's account id. When it matches, getMessageCount
        // requires the cursor to be a CursorWithExtras.
        return cursor.getLong(cursor.getColumnIndex("accountId"))
                == Account.ACCOUNT_ID_COMBINED_VIEW;
    }
    
    public static boolean isRowType5(Cursor cursor) {
        return getRowType(cursor) == 5L;
    }
    
    public static boolean isRowType2(Cursor cursor) {
        return getRowType(cursor) == 2L;
    }
    
    public static boolean isRowType10(Cursor cursor) {
        return getRowType(cursor) == 10L;
    }
    
    public static boolean isRowType9(Cursor cursor) {
        return getRowType(cursor) == 9L;
    }
    
    /**
     * Returns -1 when the cursor sits before the first row or after the last, e.g. on a fresh
     * cursor before moveToFirst.
     */
    public static long getRowId(Cursor cursor) {
        return !cursor.isAfterLast() && !cursor.isBeforeFirst() ? cursor.getLong(cursor
                .getColumnIndex("_id")) : -1;
    }

    public static long getAccountId(Cursor cursor) {
        return !cursor.isBeforeFirst() && !cursor.isAfterLast() ? cursor.getLong(cursor
                .getColumnIndex("accountId")) : -1;
    }

    /**
     * With no position guard, the cursor must be on a row that has a displayName column.
     */
    public static String getDisplayName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("displayName"));
    }
    
    public static String getEmailAddress(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("emailAddress"));
    }
    
    /**
     * The -1 returned off a row matches none of the values the type predicates compare against (0,
     * 3, 4, 6).
     */
    public static int getMailboxType(Cursor cursor) {
        return !cursor.isAfterLast() && !cursor.isBeforeFirst() ? cursor.getInt(cursor
                .getColumnIndex("type")) : -1;
    }
    
    public static long getRowType(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("rowType"));
    }
    
    /**
     * For the combined view, the cursor is cast to CursorWithExtras and its own count is used,
     * otherwise the messageCount column is read; a combined-view row on any other cursor type
     * fails the cast.
     */
    public static int getMessageCount(Cursor cursor) {
        return isCombinedAccount(cursor)
                ? ((NavigationDrawerAdapter.CursorWithExtras) cursor).getMessageCount() : cursor
                .getInt(cursor.getColumnIndex("messageCount"));
    }
    
    /**
     * The row-type check runs first, so the count, and the cast it may involve, is reached only
     * for row types 1 or 8.
     */
    public static boolean hasMessagesInInbox(Cursor cursor) {
        return isRowType1Or8(cursor) && getMessageCount(cursor) > 0;
    }
}
