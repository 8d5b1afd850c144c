package com.velnenor.emailcommon.utility;

import android.content.Context;

import java.util.HashSet;

/**
 * The message list filters. Each filter is shown as a pseudo mailbox with a fixed negative id:
 * to me -9, cc me -10, starred -11, unread -12, with attachments -13, flagged -14 (the Exchange
 * form of starred) and scheduled -15.
 */
public class FilterUtilities {
    static final long FILTER_TO_ME = -9L;
    static final long FILTER_CC_ME = -10L;
    static final long FILTER_STARRED = -11L;
    static final long FILTER_UNREAD = -12L;
    static final long FILTER_ATTACHMENTS = -13L;
    static final long FILTER_FLAGGED = -14L;
    static final long FILTER_SCHEDULED = -15L;

    /** The folder set of an account that has none stored. */
    public static final HashSet<Long> EMPTY_FOLDER_IDS = new HashSet<>();

    /** True for the id of any of the filters. */
    public static boolean isFilter(long mailboxId) {
        return mailboxId <= FILTER_TO_ME && mailboxId >= FILTER_SCHEDULED;
    }

    public static boolean isToMeFilter(long mailboxId) {
        return mailboxId == FILTER_TO_ME;
    }

    public static boolean isCcMeFilter(long mailboxId) {
        return mailboxId == FILTER_CC_ME;
    }

    public static boolean isStarredFilter(long mailboxId) {
        return mailboxId == FILTER_STARRED;
    }

    public static boolean isUnreadFilter(long mailboxId) {
        return mailboxId == FILTER_UNREAD;
    }

    public static boolean isAttachmentsFilter(long mailboxId) {
        return mailboxId == FILTER_ATTACHMENTS;
    }

    public static boolean isFlaggedFilter(long mailboxId) {
        return mailboxId == FILTER_FLAGGED;
    }

    public static boolean isScheduledFilter(long mailboxId) {
        return mailboxId == FILTER_SCHEDULED;
    }

    /**
     * The argument that the selection of the filter takes: the account's address for the to me
     * and cc me filters, null for the others and for ids that are no filter.
     */
    public static String getFilterSelectionArg(Context context, long mailboxId, long accountId) {
        if (isToMeFilter(mailboxId) || isCcMeFilter(mailboxId)) {
            return Utility.getAccountEmailAddress(context, accountId);
        }
        return null;
    }
}
