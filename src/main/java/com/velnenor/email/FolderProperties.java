/*
 * Maps mail folders and navigation drawer entries to icons, display names, filter titles and
 * hints, header texts and a per-folder count, all read from Android resources. One lazily created
 * shared instance holds the only state: an array of display names indexed by mailbox type, filled
 * by loadDisplayNames or on the first name lookup. Name lookups run from the getDisplayName
 * overloads through getMailboxDisplayName and getSpecialFolderName to FilterUtilities, and fall
 * back to the mailbox's own stored name.
 */
package com.velnenor.email;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.velnenor.email.activity.navigationdrawer.NavigationDrawerAdapter;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;

public class FolderProperties {

    /**
     * Created by the first getInstance call and kept in this static field afterwards; nothing here
     * clears it.
     */
    private static FolderProperties instance = null;

    /**
     * Indexed by mailbox type, with entries that were empty in the resource array stored as null
     * so lookups fall back to the stored name; null until a load method runs.
     */
    private String[] displayNames = null;

    private FolderProperties() {

    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; every later call
     * returns the same object.
     */
    public static synchronized FolderProperties getInstance() {
        if (instance == null) {
            instance = new FolderProperties();
        }
        return instance;
    }

    /**
     * Returns null when no icon fits. For ids of zero or more only the type matters: id 42 of type
     * 6 gives the trash icon, and an unlisted type gives null. For negative ids the type is
     * ignored: -15 gives the schedule icon, and other ids go through
     * NavigationDrawerAdapter.Setting.fromId.
     */
    public Drawable getIcon(Context context, long mailboxId, int mailboxType) {

        int res;
        // Real mailboxes have non-negative ids, negative ids are virtual drawer entries
        if (mailboxId > -1L) {

            switch (mailboxType) {
                case 0: // inbox
                    res = R.drawable.ic_inbox;
                    break;

                case 4: // outbox
                    res = R.drawable.ic_outbox;
                    break;

                case 3: // drafts
                    res = R.drawable.ic_draft;
                    break;

                case 5: // sent
                    res = R.drawable.ic_sent;
                    break;

                case 6: // trash
                    res = R.drawable.ic_trash;
                    break;

                case 7: // junk
                    res = R.drawable.ic_spam;
                    break;

                case 1: // user folder
                    return context.getDrawable(R.drawable.ic_folder);

                default:
                    return null;
            }

        } else if (mailboxId == -15L) {
            res = R.drawable.ic_schedule;

        } else {
            // Only the drawer settings tested below have icons; any other setting for this id
            // gives null.
            NavigationDrawerAdapter.Setting setting = NavigationDrawerAdapter.Setting.fromId(mailboxId);
            if (setting == NavigationDrawerAdapter.Setting.CUSTOMIZE) {
                res = R.drawable.ic_customize;

            } else if (setting == NavigationDrawerAdapter.Setting.FOLDER_LIST) {
                return context.getDrawable(R.drawable.ic_folder);

            } else if (setting == NavigationDrawerAdapter.Setting.ADD_FOLDER) {
                return context.getDrawable(R.drawable.ic_add);

            } else if (setting == NavigationDrawerAdapter.Setting.FILTERS) {
                res = R.drawable.ic_filters;

            } else if (setting == NavigationDrawerAdapter.Setting.RECENT_FOLDERS) {
                res = R.drawable.ic_recent_folders;

            } else if (setting == NavigationDrawerAdapter.Setting.ADD_ACCOUNT) {
                return context.getDrawable(R.drawable.ic_add);

            } else if (setting == NavigationDrawerAdapter.Setting.PENDING_ACCOUNT) {
                res = R.drawable.ic_business;

            } else {
                return null;
            }
        }
        return context.getDrawable(res);
    }

    /**
     * Unlike getIcon, this chooses by type first without checking the id's sign, so a type-11
     * mailbox gets the schedule accent icon. Only unlisted types fall back to the drawer setting
     * for the id, where only FILTERS and RECENT_FOLDERS have accent icons.
     */
    public Drawable getAccentIcon(Context context, long mailboxId, int mailboxType) {

        int res;
        switch (mailboxType) {
            case 0: // inbox
                res = R.drawable.ic_inbox_accent;
                break;

            case 4: // outbox
                res = R.drawable.ic_outbox_accent;
                break;

            case 3: // drafts
                res = R.drawable.ic_draft_accent;
                break;

            case 5: // sent
                res = R.drawable.ic_sent_accent;
                break;

            case 6: // trash
                res = R.drawable.ic_trash_accent;
                break;

            case 7: // junk
                res = R.drawable.ic_spam_accent;
                break;

            case 1: // user folder
                res = R.drawable.ic_folder_accent;
                break;

            case 11: // scheduled
                res = R.drawable.ic_schedule_accent;
                break;

            default:
                NavigationDrawerAdapter.Setting setting = NavigationDrawerAdapter.Setting.fromId(mailboxId);
                if (setting == NavigationDrawerAdapter.Setting.FILTERS) {
                    res = R.drawable.ic_filters_accent;
                    break;

                } else if (setting == NavigationDrawerAdapter.Setting.RECENT_FOLDERS) {
                    res = R.drawable.ic_recent_folders_accent;
                    break;

                } else {
                    return null;
                }
        }
        return context.getDrawable(res);
    }

    /**
     * Resolves filter ids and the fixed ids -2, -5 and -6 to strings; res stays 0 for other ids
     * and for filter ids that getFilterTitleRes does not recognise, and 0 means no match, giving
     * null.
     */
    public String getSpecialFolderName(Context context, long mailboxId) {
        String name = null;
        int res = 0;

        if (FilterUtilities.isFilter(mailboxId)) {
            res = getFilterTitleRes(mailboxId);
        } else if (mailboxId == -2L) {
            res = R.string.email_strings_header_inbox;
        } else if (mailboxId == -5L) {
            res = R.string.account_folder_list_summary_drafts;
        } else if (mailboxId == -6L) {
            res = R.string.account_folder_list_summary_outbox;
        }
        if (res != 0) {
            name = context.getString(res);
        }
        return name;
    }

    /**
     * Only filter ids get a hint; the scheduled filter has a title in getFilterTitleRes but no
     * branch in getFilterHintRes, so it yields null here.
     */
    public String getFilterHint(Context context, long mailboxId) {

        String hint = null;
        int res = 0;

        if (FilterUtilities.isFilter(mailboxId)) {
            res = getFilterHintRes(mailboxId);
        }

        if (res != 0) {
            hint = context.getString(res);
        }
        return hint;
    }

    /**
     * Tests run in order and the first match wins, so an id passing several tests gets the earlier
     * string; returns 0 when none match.
     */
    private int getFilterTitleRes(long mailboxId) {
        int res = 0;

        if (FilterUtilities.isToMeFilter(mailboxId)) {
            res = R.string.filter_to_me_text;
        } else if (FilterUtilities.isCcMeFilter(mailboxId)) {
            res = R.string.filter_cc_me_text;
        } else if (FilterUtilities.isStarredFilter(mailboxId)) {
            res = R.string.filter_starred_text;
        } else if (FilterUtilities.isUnreadFilter(mailboxId)) {
            res = R.string.filter_unread_text;
        } else if (FilterUtilities.isAttachmentsFilter(mailboxId)) {
            res = R.string.filter_attachments_text;
        } else if (FilterUtilities.isFlaggedFilter(mailboxId)) {
            res = R.string.account_folder_list_summary_flagged;
        } else if (FilterUtilities.isScheduledFilter(mailboxId)) {
            res = R.string.email_strings_header_scheduled;
        }

        return res;
    }

    /**
     * Same order of tests as getFilterTitleRes, without the scheduled case.
     */
    private int getFilterHintRes(long mailboxId) {
        int res = 0;

        if (FilterUtilities.isToMeFilter(mailboxId)) {
            res = R.string.filter_to_me_hint;
        } else if (FilterUtilities.isCcMeFilter(mailboxId)) {
            res = R.string.filter_cc_me_hint;
        } else if (FilterUtilities.isStarredFilter(mailboxId)) {
            res = R.string.filter_starred_hint;
        } else if (FilterUtilities.isUnreadFilter(mailboxId)) {
            res = R.string.filter_unread_hint;
        } else if (FilterUtilities.isAttachmentsFilter(mailboxId)) {
            res = R.string.filter_attachments_hint;
        } else if (FilterUtilities.isFlaggedFilter(mailboxId)) {
            res = R.string.filter_flagged_hint;
        }

        return res;
    }

    /**
     * Loads the type names now instead of on the first lookup.
     */
    public void loadDisplayNames(Context context) {

        if (displayNames == null) {
            loadDisplayNamesFromAppContext(context);
        }

        // The array is then re-read through the passed context's resources, replacing the
        // application-context copy, so this context's resource configuration decides the names.
        displayNames = context.getResources().getStringArray(R.array.mailbox_display_names);

        for (int i = 0; i < displayNames.length; i++) {

            // Empty entries become null so getMailboxDisplayName treats them as absent and the
            // caller's default name is used.
            if ("".equals(displayNames[i])) {
                displayNames[i] = null;
            }
        }
    }

    /**
     * Shared by loadDisplayNames and the lazy path in getMailboxDisplayName, with the same
     * empty-to-null rule.
     */
    private void loadDisplayNamesFromAppContext(Context context) {
        displayNames =
                context.getApplicationContext().getResources()
                        .getStringArray(R.array.mailbox_display_names);

        for (int i = 0; i < displayNames.length; i++) {

            if ("".equals(displayNames[i])) {
                displayNames[i] = null;
            }
        }
    }

    /**
     * Reads the type, _id and displayName columns by name, so the cursor's projection must include
     * all three.
     */
    public String getDisplayName(Context context, Cursor cursor) {
        return getDisplayName(
                context,
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("displayName")));
    }

    public String getDisplayName(Context context, Mailbox mailbox) {
        return getDisplayName(
                context,
                mailbox.type,
                mailbox.id,
                mailbox.displayName);
    }

    /**
     * A special or per-type name takes priority; defaultDisplayName is returned only when both are
     * missing, for example when the type lies outside the names array.
     */
    public String getDisplayName(Context context, int mailboxType, long mailboxId,
            String defaultDisplayName) {

        final String name = getMailboxDisplayName(context, mailboxType, mailboxId);

        if (name != null) {
            return name;
        }
        return defaultDisplayName;
    }

    /**
     * Special names for filter and fixed negative ids win. Otherwise the type indexes
     * displayNames, and the bounds check turns negative or too-large types into null instead of an
     * exception. Example: id -2 gives the inbox header string whatever its type; id 17 of type 0
     * gives displayNames[0].
     */
    private String getMailboxDisplayName(Context context, int mailboxType, long mailboxId) {

        if (displayNames == null) {
            loadDisplayNamesFromAppContext(context);
        }
        String name = getSpecialFolderName(context, mailboxId);
        return name == null && mailboxType < displayNames.length && mailboxType >= 0
                ? displayNames[mailboxType] : name;
    }

    /**
     * Known system types get fixed header strings; any other type, user folders included, shows
     * the row's displayName column.
     */
    public String getHeaderText(Context context, Cursor c) {

        final int mailboxType = c.getInt(c.getColumnIndex("type"));

        switch (mailboxType) {
            case 0: // inbox
                return context.getString(R.string.email_strings_header_inbox);

            case 3: // drafts
                return context.getString(R.string.email_strings_header_drafts);

            case 4: // outbox
                return context.getString(R.string.email_strings_header_outbox);

            case 5: // sent
                return context.getString(R.string.email_strings_header_sent);

            case 6: // trash
                return context.getString(R.string.email_strings_header_trash);

            case 7: // junk
                return context.getString(R.string.email_strings_header_junk);

            case 9: // starred
                return context.getString(R.string.email_strings_header_starred);
        }

        return c.getString(c.getColumnIndex("displayName"));
    }

    public int getMailboxTypeValueFromCursor(Context context, Cursor cursor) {
        return getMailboxTypeValue(
                context,
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("_id")));
    }

    /**
     * Despite its name, this returns a count: total messages for drafts, outbox and trash, 0 for
     * sent, and unread messages for every other type, both read through Mailbox for the given id.
     */
    public int getMailboxTypeValue(Context context, int mailboxType, long mailboxId) {
        int type;
        switch (mailboxType) {
            case 3: // drafts
            case 4: // outbox
            case 6: // trash
                type = Mailbox.getMessageCount(context, mailboxId);
                break;

            case 5: // sent
                type = 0;
                break;

            default:
                type = Mailbox.getUnreadCount(context, mailboxId);
        }
        return type;
    }
}
