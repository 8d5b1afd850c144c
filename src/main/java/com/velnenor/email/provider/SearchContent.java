package com.velnenor.email.provider;

import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains necessary information for performing a search
 * and constructing a search query.
 */
public class SearchContent {
    /**
     * URI for searching messages based on the search query.
     * <pre>
     *  Expected URI format :
     *    ".../search/<search_strategy>"
     *  Expected Selection arguments:
     *    selectionArguments[0] = queryString. This string is escaped and matched
     *      with LIKE as "%queryString%".
     *    selectionArguments[1] = mailboxId to search.
     *    selectionArguments[2] = mailboxId of where to continue search. It can be
     *      set to -1 if there is none.
     *    selectionArguments[3] = flagFavorite
     *    selectionArguments[4] = desiredAccountKey
     *  Expected Projection: The same projection as received from clients.
     *  Expected sortOrder: The same sortOrder as received from clients.
     * </pre>
     */
    public static final Uri SEARCH_URI
            = Uri.parse(EmailContent.CONTENT_URI + "/search");

    private static final HashMap<String, SelectSqlInfo> selectInfos
        = new HashMap<>();

    static {
        //The query strings for the selection statement.
        selectInfos.put("from", new SelectSqlInfo(
                " (Message.fromList LIKE ? ESCAPE '\\'"
                +   " OR Message.displayName LIKE ? ESCAPE '\\')", 2));
        selectInfos.put("to", new SelectSqlInfo(
                " (Message.toList LIKE ? ESCAPE '\\'"
                +   " OR Message.ccList LIKE ? ESCAPE '\\')", 2));
        selectInfos.put("subject", new SelectSqlInfo(
                " (Message.subject LIKE ? ESCAPE '\\')", 1));
        selectInfos.put("body", new SelectSqlInfo(
                " (Message._id IN ( "
                +       "SELECT Body.messageKey"
                +       " FROM Body"
                +       " WHERE ("
                +           "(Body.htmlContent IS NOT NULL"
                +               " AND Body.searchContent LIKE ? ESCAPE '\\')"
                +           " OR "
                +           "(Body.htmlContent IS NULL"
                +               " AND Body.textContent LIKE ? ESCAPE '\\')"
                +           ")"
                +       ")"
                +   ")", 2));
        selectInfos.put("attachment", new SelectSqlInfo(
                " (Message._id IN ( "
                +       "SELECT Attachment.messageKey"
                +       " FROM Attachment"
                +       " WHERE ("
                +           "Attachment.fileName LIKE ? ESCAPE '\\')"
                +       ")"
                +   ")", 1));
    }

    /**
     * List of supported search strategies.
     */
    public static final String[] searchTypes = {
        "all", "from", "to", "subject", "body", "attachment"
    };

    /**
     * Columns for the search result.
     */
    public static final String[] projection = {
        "Message._id AS _id ",
        "Message.timeStamp",
        "Message.flagRead",
        "Message.flags",
        " CASE WHEN scheduleStatus >= 2"
                + " THEN scheduledTime"
                + " ELSE timeStamp END AS sortIncludingSchedule"
    };

    /**
     * Escapes backslash, percent and underscore for use in a LIKE pattern with ESCAPE '\'.
     */
    public static String escapeLike(final String like) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char chr = like.charAt(i);
            if (chr == '\\' || chr == '%' || chr == '_') {
                buffer.append('\\');
            }
            buffer.append(chr);
        }
        return buffer.toString();
    }

    /**
     * Generates SQL query for searching messages in the Message table.
     * Keywords are applied in this query.
     *
     * @param projection The list of columns to put into the cursor.
     * @param searchStrategy How to search for the query string (From, To etc).
     * @param selectionArguments The arguments containing the search query and mailbox id's.
     * @param accountsId Comma separated mailbox ids to search messages in.
     * @param sortOrder How the rows in the cursor should be sorted.
     * @return Returns a query string.
     */
    static String buildSearchQuery(String[] projection, String searchStrategy,
            String[] selectionArguments, String accountsId, String sortOrder) {
        //Variables
        final StringBuilder sb = new StringBuilder();
        //SearchedMail and SearchMail SELECT-queries.
        long searchedMailboxId = Long.parseLong(selectionArguments[1]);
        long searchMailboxId = Long.parseLong(selectionArguments[2]);

        //Form SearchedMail-SELECT-query.
        sb.append(" SELECT ");
        SQLiteQueryBuilder.appendColumns(sb, projection);
        sb.append(" , ");
        sb.append("1" + " AS searchMode ");
        sb.append(" FROM ");
        sb.append("Message");
        sb.append(" WHERE ");
        if ("all".equals(searchStrategy)) {
            sb.append("(");
            final SelectSqlInfo[] infos = selectInfos.values().toArray(
                    new SelectSqlInfo[selectInfos.values().size()]);
            for (int i = 0; i < infos.length; i++) {
                final SelectSqlInfo currInfo = infos[i];
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append(currInfo.sql);
            }
            sb.append(")");
        } else if (selectInfos.containsKey(searchStrategy)) {
            final String selectSql = selectInfos.get(searchStrategy).sql;
            sb.append(selectSql);
        }

        if (searchedMailboxId > -1) {
            //Normal selection case.
            sb.append(" AND (");
            sb.append("Message").append(".").append("mailboxKey");
            sb.append(" IN (");
            if (!TextUtils.isEmpty(accountsId)) {
                sb.append(accountsId);
            }
            sb.append(")");
            sb.append(" AND (");
            sb.append("(flags&4194304 = 0)");
            sb.append("))");
        } else if (FilterUtilities.isFilter(searchedMailboxId)) {
            //Flag case.
            sb.append(" AND (");
            sb.append(EmailContent.Message.getFlagSelection(
                    Long.parseLong(selectionArguments[3]),
                    searchedMailboxId,
                    selectionArguments[4]));
            sb.append(")");
        } else if (searchedMailboxId == -2L
                || searchedMailboxId == -6L
                || searchedMailboxId == -3L) {
            //Special mailbox case.
            sb.append(" AND (");
            sb.append(EmailContent.Message.getSpecialMailboxSelection(searchedMailboxId));
            sb.append(")");
        }

        if(searchedMailboxId > -1 && searchMailboxId > -1){
            sb.append(" UNION ALL ");

            //Form SearchMail-SELECT-query.
            sb.append(" SELECT ");
            SQLiteQueryBuilder.appendColumns(sb, projection);
            sb.append(" , ");
            sb.append("2" + " AS searchMode ");
            sb.append(" FROM ");
            sb.append("Message");
            sb.append(" WHERE ");
            if ("all".equals(searchStrategy)) {
                sb.append("(");
                final SelectSqlInfo[] infos = selectInfos.values().toArray(
                        new SelectSqlInfo[selectInfos.values().size()]);
                for (int i = 0; i < infos.length; i++) {
                    final SelectSqlInfo currInfo = infos[i];
                    if (i > 0) {
                        sb.append(" OR ");
                    }
                    sb.append(currInfo.sql);
                }
                sb.append(")");
            } else if (selectInfos.containsKey(searchStrategy)) {
                final String selectSql = selectInfos.get(searchStrategy).sql;
                sb.append(selectSql);
            }

            sb.append(" AND (");
            sb.append("Message" + "." + "mailboxKey").append(" = ?) ");
        }

        //Add sort order and return
        sb.append(" ORDER BY ");
        sb.append("searchMode ASC, ");
        sb.append(sortOrder);

        return sb.toString();
    }

    /**
     * Validates the search arguments.
     *
     * @param uri The search URI to load.
     * @param selectionArguments The arguments containing the search data.
     * @throws IllegalArgumentException If the search arguments were invalid.
     */
    static void validateSearchArgs(Uri uri, String[] selectionArguments) {
        // Check that the search strategy of the URI is supported.
        String searchStrategy = uri.getLastPathSegment();
        if (!("all".equals(searchStrategy) || selectInfos.containsKey(searchStrategy))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArguments == null) {
            throw new IllegalArgumentException("Arguments can not be null!");
        }

        // Check that a search keyword is given.
        if (TextUtils.isEmpty(selectionArguments[0])) {
            throw new IllegalArgumentException("Search keyword must be specified... ");
        }

        // Check that the searched mailbox id is a number.
        String searchedMailboxId = selectionArguments[1];
        try {
            Long.parseLong(searchedMailboxId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid searchedMailboxId " + searchedMailboxId);
        }

        // Check that the continued search mailbox id is a number.
        String searchMailboxId = selectionArguments[2];
        try {
            Long.parseLong(searchMailboxId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid searchMailboxId " + searchMailboxId);
        }
    }

    /**
     * The mailbox (type 8) that holds the server search results of the account of the searched
     * mailbox, made when the account has none; -1 for the mailboxes of no single account.
     */
    public static long getSearchMailboxId(Context context, long mailboxId) {
        Mailbox searched = mailboxId > 0 ? Mailbox.restoreMailboxWithId(context, mailboxId) : null;
        if (searched == null) {
            return -1L;
        }
        long id = Mailbox.findMailboxOfType(context, searched.accountKey, 8);
        if (id == -1L) {
            Mailbox box = new Mailbox();
            box.accountKey = searched.accountKey;
            box.type = 8;
            box.flagVisible = false;
            box.save(context);
            id = box.id;
        }
        return id;
    }

    /**
     * Check if the mailbox can be searched.
     * @param context The context required for fetching mailboxes.
     * @param mailboxId The mailbox to request if it is searchable or not.
     * @return true if the mailbox can be searched, false if not.
     */
    public static boolean isMailboxSearchable(Context context, long mailboxId) {
        if (mailboxId <= 0) {
            return false;
        }
        Mailbox searchedMailbox = Mailbox.restoreWithId(context, mailboxId);
        if (searchedMailbox == null) {
            return false;
        }
        Account searchedAccount = Account.restoreWithId(context, searchedMailbox.accountKey);
        if (searchedAccount == null) {
            return false;
        }
        String protocolName = searchedAccount.getProtocol(context);
        boolean isFlagCompatible =
                Protocol.isFlagCompatible(context, protocolName, searchedMailbox.type);
        // 0x800: account flag for search support
        return (searchedAccount.flags
                & 0x800) != 0
                && isFlagCompatible;
    }

    /**
     * Creates SQL arguments for searching messages from the Message table.
     *
     * @param strategy How the search will be done.
     * @return Returns array of arguments for the query built by buildSearchQuery.
     */
    static String[] buildSelectionArgs(final String strategy, String[] selectionArguments) {

        //Fetch all required variables.
        final long searchedMailboxId = Long.parseLong(selectionArguments[1]);
        long searchMailboxId = Long.parseLong(selectionArguments[2]);
        //The query will use partial matching.
        final String query = "%" + escapeLike(selectionArguments[0]) + "%";

        final ArrayList<String> qargs = new ArrayList<String>();
        if ("all".equals(strategy)) {
            for (SelectSqlInfo info : selectInfos.values()) {
                for (int i = 0; i < info.paramCount; i++) {
                    qargs.add(query);
                }
            }
        } else if (selectInfos.containsKey(strategy)) {
            final SelectSqlInfo info = selectInfos.get(strategy);
            for (int i = 0; i < info.paramCount; i++) {
                qargs.add(query);
            }
        }

        if (searchedMailboxId > -1 && searchMailboxId > -1) { //If a continued search.
            if ("all".equals(strategy)) {
                for (SelectSqlInfo info : selectInfos.values()) {
                    for (int i = 0; i < info.paramCount; i++) {
                        qargs.add(query);
                    }
                }
            } else if (selectInfos.containsKey(strategy)) {
                final SelectSqlInfo info = selectInfos.get(strategy);
                for (int i = 0; i < info.paramCount; i++) {
                    qargs.add(query);
                }
            }

            qargs.add(String.valueOf(searchMailboxId));
        }
        return qargs.toArray(new String[qargs.size()]);
    }

    private static final class SelectSqlInfo {
        private String sql;
        private int paramCount;

        private SelectSqlInfo(String sql, int paramCount) {
            this.sql = sql;
            this.paramCount = paramCount;
        }
    }
}
