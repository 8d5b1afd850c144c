package com.velnenor.email.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.Preferences;
import com.velnenor.email.SortType;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.mail.log.Elog;

/**
 * Utility class that contains helper-functions for handling the the sort order
 * used in the MailList, when including the schedule-sorting modifications.
 */
public class MailListSortUtility {
    /**
     * Array positions are the indexes exchanged by indexOfSortType and getSortTypeAt.
     * getSortTypeNames lists names in the same order, so reordering changes what an index selects.
     */
    private static final SortType[] inboxSortTypes = {
        SortType.SORT_BY_THREAD,
        SortType.SORT_BY_DATE,
        SortType.SORT_BY_SIZE,
        SortType.SORT_BY_UNREAD,
        SortType.SORT_BY_SENDER,
        SortType.SORT_BY_PRIORITY,
        SortType.SORT_BY_ATTACHMENTS,
        SortType.SORT_BY_SUBJECT
    };

    private static final SortType[] recipientSortTypes = {
        SortType.SORT_BY_DATE,
        SortType.SORT_BY_SIZE,
        SortType.SORT_BY_RECIPIENT,
        SortType.SORT_BY_PRIORITY,
        SortType.SORT_BY_ATTACHMENTS,
        SortType.SORT_BY_SUBJECT
    };

    /**
     * Outbox and drafts share the recipient array instance, so editing one edits all three.
     */
    private static final SortType[] outboxSortTypes = recipientSortTypes;
    private static final SortType[] draftSortTypes = recipientSortTypes;

    private static final SortType[] filterSortTypes = {
        SortType.SORT_BY_DATE,
        SortType.SORT_BY_SIZE,
        SortType.SORT_BY_UNREAD,
        SortType.SORT_BY_SENDER,
        SortType.SORT_BY_PRIORITY,
        SortType.SORT_BY_ATTACHMENTS,
        SortType.SORT_BY_SUBJECT
    };

    /**
     * @param sortType
     *            which sort type to retrieve the sort type code for.
     * @return the sort type code corresponding to the supplied sort type, or
     *         5 if sortType is {@code null} or has no own code.
     */
    public static int getSortTypeCode(SortType sortType) {
        // Recipient and sender share code 3. Types without a case, such as unread and schedule,
        // get 5, the same as null.
        if (sortType == null) {
            return 5;
        }

        switch (sortType) {
            case SORT_BY_DATE:
                return 20;
            case SORT_BY_SIZE:
                return 13;
            case SORT_BY_ATTACHMENTS:
                return 8;
            case SORT_BY_PRIORITY:
                return 11;
            case SORT_BY_SUBJECT:
                return 12;
            case SORT_BY_THREAD:
                return 28;
            case SORT_BY_RECIPIENT:
                // Fallthrough
            case SORT_BY_SENDER:
                return 3;
            default:
                return 5;
        }
    }

    /**
     * Search for the index of the sort type among the sort types belonging to
     * the mailbox or mailboxtype.
     *
     * @param sortType
     *            the sort type to search for.
     * @param mailboxId
     *            the mailbox of the item to sort.
     * @param mailbox
     *            the mailbox of the item to sort.
     * @return the index of the sort type in the list, or 0 if the sort type
     *         could not be found.
     */
    public static int indexOfSortType(SortType sortType, long mailboxId, Mailbox mailbox) {
        SortType[] sortTypes = getSortTypes(mailboxId, mailbox);

        // A missing type yields 0, which cannot be told apart from a match at the first position.
        int index = 0;
        for (int i = 0; i < sortTypes.length; ++i) {
            if (sortType == sortTypes[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Retrieves the {@link SortType} from the supplied index into the sort type
     * array for the supplied {@link Mailbox} or mailbox type if no mailbox is
     * supplied.
     *
     * @param idx
     *            the index to fetch the sort type for.
     * @param mailboxId
     *            the mailbox of the item to sort.
     * @param mailbox
     *            the mailbox of the item to sort.
     * @return the sort type of the supplied index.
     */
    public static SortType getSortTypeAt(int idx, long mailboxId, Mailbox mailbox) {
        SortType[] sortTypes = getSortTypes(mailboxId, mailbox);
        // An out-of-range index throws instead of returning null.
        SortType sortType = (idx >= 0 && idx < sortTypes.length) ? sortTypes[idx] : null;
        if (sortType == null) {
            throw new IllegalArgumentException("Could not find sort type from the following data, "
                    + "idx: " + idx + " mailboxId: " + mailboxId + " mailbox: " + mailbox);
        }
        return sortType;
    }

    /**
     * @param context
     *            the context to use for parsing the settings.
     * @return the globally set default sort type. Depending on if the user has
     *         enabled threading or not.
     */
    public static SortType getDefaultSortType(Context context) {
        return Preferences.getInstance(context).isUseDateSort(context)
            ? SortType.SORT_BY_DATE
            : SortType.SORT_BY_THREAD;
    }

    /**
     * @param context
     *            the context to use for fetching the sort type.
     * @param account
     *            the account id.
     * @param mailboxId
     *            a mailbox id, or a negative filter or combined mailbox id.
     * @return the sort type selected by the user for the supplied mailbox.
     */
    public static SortType getSortType(Context context, long mailboxId, long account) {
        SortType sortType = SortType.SORT_BY_DATE;
        // Negative ids are filter or combined mailboxes, whose sort type lives in preferences. A
        // mailbox id with no row yields SORT_BY_DATE.
        if (mailboxId < 0) {
            return MailListSortUtility.getSavedSortType(
                    context, mailboxId, account);
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mailbox != null) {
            // Types 0 and 1 fall back to the global default, which follows the threading setting;
            // every other type falls back to date.
            switch (mailbox.type) {
                case 0:
                    // fallthrough
                case 1:
                    sortType = SortType.fromId(mailbox.sortTypeId,
                            MailListSortUtility.getDefaultSortType(context));
                    break;
                default:
                    sortType = SortType.fromId(mailbox.sortTypeId,
                            SortType.SORT_BY_DATE);
                    break;
            }
        }
        return sortType;
    }

    @VisibleForTesting
    static String getSortPreferenceKey(long account, long filterType) {
        String options;
        // The first matching filter wins. The key is the account id plus a suffix, e.g. account 7
        // with the me filter gives "7.filterMeSortType". Anything that is not a filter throws.
        if (FilterUtilities.isToMeFilter(filterType)) {
            options = ".filterMeSortType";
        } else if (FilterUtilities.isCcMeFilter(filterType)) {
            options = ".filterCcSortType";
        } else if (FilterUtilities.isStarredFilter(filterType)) {
            options = ".filterStarredSortType";
        } else if (FilterUtilities.isUnreadFilter(filterType)) {
            options = ".filterUnreadSortType";
        } else if (FilterUtilities.isAttachmentsFilter(filterType)) {
            options = ".filterAttachmentSortType";
        } else if (FilterUtilities.isFlaggedFilter(filterType)) {
            options = ".filterFlaggedSortType";
        } else if (FilterUtilities.isScheduledFilter(filterType)) {
            options = ".filterScheduledSortType";
        } else {
            throw new IllegalArgumentException("Method called with invalid mailboxId");
        }
        return Long.toString(account) + options;
    }

    /**
     * @param context
     *            the context to use.
     * @param sortType
     *            the sort type.
     * @return the visible sort type name value corresponding to the supplied
     *         sort type.
     */
    public static String getSortTypeName(Context context, SortType sortType) {
        return context.getResources().getString(sortType.sortTypeNameForTabletResId);
    }

    /**
     * Explicitly set the sort type for all inboxes folders.
     *
     * @param context
     *            the context to use for storing the sort type.
     * @param sortType
     *            the value of a sort type id.
     */
    public static void setAllInboxesSortType(Context context, int sortType) {
        // Writes the same key that setSortType uses for -2; it is not per account.
        context.getSharedPreferences(
                "AndroidMail.Sort",
                Context.MODE_PRIVATE).edit().putInt(".allInboxesSortType",
                        sortType).apply();
    }

    /**
     * Used to set the current sort type of a filterType.
     *
     * @param context
     *            the context to use for storing the sort type.
     * @param mailbox
     *            a filter mailbox id, or the all inboxes, all outboxes or
     *            all drafts mailbox id.
     * @param account
     *            the account id for the filter type.
     * @param sortValue
     *            the value of a sort type id.
     */
    public static void setSortType(Context context, long mailbox, long account, int sortValue) {
        SharedPreferences.Editor prefEdit = context.getSharedPreferences(
                "AndroidMail.Sort",
                Context.MODE_PRIVATE).edit();
        // Ids that are neither filters nor -2, -6 or -5 store nothing, though apply still runs.
        String prefName = null;
        if (FilterUtilities.isFilter(mailbox)) {
            prefName = MailListSortUtility.getSortPreferenceKey(account, mailbox);
            prefEdit.putInt(prefName, sortValue);
        } else if (mailbox == -2L) {
            prefName = ".allInboxesSortType";
            prefEdit.putInt(prefName, sortValue);
        } else if (mailbox == -6L) {
            prefName = ".allOutboxesSortType";
            prefEdit.putInt(prefName, sortValue);
        } else if (mailbox == -5L) {
            prefName = ".allDraftsSortType";
            prefEdit.putInt(prefName, sortValue);
        }
        prefEdit.apply();
    }

    private static SortType[] getSortTypesForMailboxType(int type) {
        SortType[] sortTypes = inboxSortTypes;
        if (type == 4) {
            sortTypes = outboxSortTypes;
        } else if (type == 3) {
            sortTypes = recipientSortTypes;
        } else if (type == 5) {
            sortTypes = draftSortTypes;
        }
        return sortTypes;
    }

    private static SortType[] getSortTypesForVirtualMailbox(long mailboxId) {
        SortType[] sortTypes = inboxSortTypes;
        // The filter test comes first. -5 uses the recipient list, the same instance as the drafts
        // list. -2 and any other id get the inbox list.
        if (FilterUtilities.isFilter(mailboxId)) {
            sortTypes = filterSortTypes;
        } else if (mailboxId == -5L) {
            sortTypes = recipientSortTypes;
        } else if (mailboxId == -6L) {
            sortTypes = outboxSortTypes;
        }
        return sortTypes;
    }

    /**
     * @param mailboxId
     *            the mailbox id; ids below -1 denote filter or combined
     *            mailboxes.
     * @param mailbox
     *            the mailbox of the item to sort.
     * @return the {@link SortType} array for the supplied mailbox id or
     *         {@link Mailbox}, or the inbox sort types if neither applies.
     */
    public static SortType[] getSortTypes(long mailboxId, Mailbox mailbox) {
        SortType[] sortTypes = inboxSortTypes;
        // -1 and non-negative ids use the mailbox type; a null mailbox gives the inbox list.
        if (mailboxId < -1L) {
            sortTypes = getSortTypesForVirtualMailbox(mailboxId);
        } else if (mailbox != null) {
            sortTypes = getSortTypesForMailboxType(mailbox.type);
        }
        return sortTypes;
    }

    /**
     * @param context
     *            the context to use
     * @param mailboxId
     *            the mailbox id to get the sort type names for
     * @param mailbox
     *            the mailbox to get the sort type names for
     * @return the names of the possible sort types for the supplied mailbox id
     *         / mailbox, or {@code null} if there are no sort types.
     *
     */
    public static String[] getSortTypeNames(Context context, long mailboxId, Mailbox mailbox) {
        SortType[] sortTypes = getSortTypes(mailboxId, mailbox);
        String[] sortTypeNames = null;
        // Every array here is non-empty, so null is never returned with the current arrays.
        if (sortTypes.length > 0) {
            Resources res = context.getResources();
            sortTypeNames = new String[sortTypes.length];
            for (int i = 0; i < sortTypes.length; ++i) {
                sortTypeNames[i] = res.getString(sortTypes[i].sortTypeNameForTabletListResId);
            }
        }

        return sortTypeNames;
    }

    /**
     * Used to get values associated to a filterType
     *
     * @param context
     *            the context to use.
     * @param mailbox
     *            the filter or combined mailbox.
     * @param account
     *            the filtered account id.
     * @return the sort type.
     */
    public static SortType getSavedSortType(Context context, long mailbox, long account) {
        SortType sortType = SortType.SORT_BY_DATE;
        SharedPreferences prefs = context.getSharedPreferences(
                "AndroidMail.Sort",
                Context.MODE_PRIVATE);
        String prefName;
        // Checked before the general filter branch, so a value stored under the scheduled filter
        // key is never read here.
        if (FilterUtilities.isScheduledFilter(mailbox)) {
            sortType = SortType.SORT_BY_SCHEDULE;
        } else if (FilterUtilities.isFilter(mailbox)) {
            prefName = MailListSortUtility.getSortPreferenceKey(account, mailbox);
            // A missing key reads as -1, resolved through fromId with date as the fallback.
            sortType = SortType.fromId(prefs.getInt(prefName, -1),
                    SortType.SORT_BY_DATE);
        } else if (mailbox == -2L) {
            // All inboxes default to the threading-dependent type, like real inboxes. The other
            // combined ids default to date, and unknown ids return date.
            return SortType.fromId(prefs.getInt(".allInboxesSortType", -1),
                    MailListSortUtility.getDefaultSortType(context));
        } else if (mailbox == -6L) {
            prefName = ".allOutboxesSortType";
            sortType = SortType.fromId(prefs.getInt(prefName, -1),
                    SortType.SORT_BY_DATE);
        } else if (mailbox == -5L) {
            prefName = ".allDraftsSortType";
            sortType = SortType.fromId(prefs.getInt(prefName, -1),
                    SortType.SORT_BY_DATE);
        }
        return sortType;
    }

    /**
     * Generates a sortOrder string to be used with queries on the
     * conversation columns, when sorting to the supplied type.
     *
     * @param sortType
     *            the sort type.
     * @return an order string.
     */
    public static String getSortOrderClause(SortType sortType) {
        String sortOrder = null;
        // Null is ordered as date.
        if (sortType == null) {
            sortType = SortType.SORT_BY_DATE;
        }

        switch (sortType) {
            case SORT_BY_SIZE:
                // Every type except thread and schedule adds sortIncludingSchedule DESC so ties
                // list newest first. Schedule sorts ascending so the earliest delivery comes
                // first.
                sortOrder = "emailSize DESC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_SCHEDULE:
                // Sort by the planned delivery time.
                sortOrder = "scheduledTime ASC";
                break;
            case SORT_BY_UNREAD:
                sortOrder = "flagRead ASC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_SUBJECT:
                sortOrder = "threadTopic COLLATE LOCALIZED ASC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_SENDER:
                // Fallthrough
            case SORT_BY_RECIPIENT:
                sortOrder = "displayName COLLATE LOCALIZED ASC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_ATTACHMENTS:
                // Rows with flags bit 536870912 (1 << 29) rank 2, above rows with flagAttachment
                // at 1, then the rest at 0.
                sortOrder = "CASE WHEN flags&536870912 > 0 THEN 2 ELSE CASE WHEN flagAttachment"
                + " THEN 1 ELSE 0 END END DESC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_PRIORITY:
                sortOrder = "importance DESC, sortIncludingSchedule DESC";
                break;
            case SORT_BY_THREAD:
                sortOrder = "timeStamp DESC";
                break;
            case SORT_BY_DATE:
                sortOrder = "sortIncludingSchedule DESC";
                break;
            default:
                // Unknown types are logged and fall back to date order.
                Elog.error(MailListSortUtility.class, "wrong sort type:" + sortType);
                sortOrder = "sortIncludingSchedule DESC";
                break;
        }
        return sortOrder;
    }
}
