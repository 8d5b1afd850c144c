package com.velnenor.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to store the list states (expanded threads, selected messages and
 * list position). A singleton used to caching of states.
 */
public class StatesPreferences {
    private static final String SHARED_PREF_STATE_NAME = "com.velnenor.email.states_preferences";

    /** Single instance of the class */
    private static StatesPreferences instance;
    /**
     * Static and set only by the first getInstance call; every instance shares them.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    /**
     * Constructs a new instance.
     */
    private StatesPreferences() {
    }

    /**
     * Retrieves an instance of the StatesPreferences.
     * @param context The application context used to get related resources.
     * @return StatesPreferences instance.
     */
    public static StatesPreferences getInstance(final Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new StatesPreferences();
            // The application context is used so that no activity is held by the static fields.
            preferences = appContext.getSharedPreferences(
                    SHARED_PREF_STATE_NAME, Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        return instance;
    }

    /**
     * Checks if MessageListContext parameter is changed or not.
     * @param listContext - To find what are the states has been changed or not,
     *                      otherwise it's default values.
     * @return Returns false if states not changed.
     */
    private boolean isContextChanged(final MessageListContext listContext) {
        boolean isChanged = false;

        long accountId = listContext.accountId;
        long folderId = listContext.getMailboxId();
        SortType sortType = listContext.getSortType();

        long accIdFromPref = preferences.getLong("account_id", -1);
        long folderIdFromPref = preferences.getLong("mailbox_id", -1);
        int finalSort;
        int stateValueToCheck = preferences.getInt("sorttype", -1);
        // A null sort type counts as unchanged when a sort is stored. When none is stored, the
        // date sort id 1 is compared against -1, which reports a change.
        if (sortType == null) {
            if (stateValueToCheck != -1) {
                finalSort = stateValueToCheck;
            } else {
                sortType = SortType.SORT_BY_DATE;
                finalSort = sortType.id;
            }
        } else {
            finalSort = sortType.id;
        }

        // On first use nothing is stored (-1), so any real id reports a change.
        if (accountId != accIdFromPref || folderId != folderIdFromPref
                || finalSort != stateValueToCheck) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Calls the method to check the listContext and clears the values.
     * @param listContext - default values are got from this value.
     */
    private void clearIfChanged(final MessageListContext listContext) {
        if (isContextChanged(listContext)) {
            // Wipes every key, including account, mailbox and sort, so loads report a change until
            // saveState runs again.
            clear();
        }
    }

    /**
     * Loads the preferences got from sharedPreference, based on listcontext.
     * @param  listContext - default values are got from this value.
     * @return  Return the values in bundle format.
     */
    public Bundle loadState(final MessageListContext listContext) {
        // States saved for a different account, mailbox or sort are dropped before reading.
        clearIfChanged(listContext);

        Bundle state = new Bundle();

        // Update expanded
        Set<String> tmpIds = preferences.getStringSet(
                "MessagesAdapterForThreads.STATE_EXPANDED", null);
        if (tmpIds != null) {
            ArrayList<String> idsToExpand = new ArrayList<String>(tmpIds);
            state.putStringArrayList("MessagesAdapterForThreads.STATE_EXPANDED",
                    idsToExpand);
        }

        // Update selected
        String selectableIds = preferences.getString("MessagesAdapter.checkedMessages", null);
        if (selectableIds != null) {
            // The stored string is comma-joined, e.g. "3,17" gives [3, 17]; an empty string gives
            // an empty array. Long.parseLong throws on a non-numeric entry.
            String[] strings = TextUtils.split(selectableIds, ",");
            long[] ids = new long[strings.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Long.parseLong(strings[i]);
            }
            state.putLongArray("MessagesAdapter.checkedMessages", ids);
        }

        state.putInt("selected_list_position",
                preferences.getInt("selected_list_position", 0));

        return state;
    }
    public void clear() {
        // Uses a fresh editor, so pending edits on the shared editor are not discarded.
        preferences.edit().clear().apply();
    }
    /**
     * Stores the list states to sharedPreferences.
     * @param listContext The list context the states belong to.
     * @param outState - The states to store.
     */
    public void saveState(final MessageListContext listContext, final Bundle outState) {
        editor.putLong("account_id", listContext.accountId);
        editor.putLong("mailbox_id", listContext.getMailboxId());
        // Store the sort type
        SortType sortType = listContext.getSortType();
        // A null sort type is stored as 0, which matches no SortType id.
        editor.putInt("sorttype", sortType != null ? sortType.id : 0);

        // Update expanded
        ArrayList<String> threadsToExpand =
                outState.getStringArrayList("MessagesAdapterForThreads.STATE_EXPANDED");
        // A missing list leaves the previously stored set in place; the HashSet drops order and
        // duplicates.
        if (threadsToExpand != null) {
            Set<String> tmpThreadsToExpand = new HashSet<String>(threadsToExpand);
            editor.putStringSet("MessagesAdapterForThreads.STATE_EXPANDED",
                    tmpThreadsToExpand);
        }

        // Update selected
        long[] selectedMessagesIds = outState.getLongArray("MessagesAdapter.checkedMessages");
        if (selectedMessagesIds != null) {
            // Stored as a comma-separated string, e.g. [3, 17] becomes "3,17", read back by
            // loadState.
            String selectedIds = TextUtils.join(",", Longs.asList(selectedMessagesIds));
            editor.putString("MessagesAdapter.checkedMessages", selectedIds);
        }
        // Defaults to 0 when outState has no position.
        editor.putInt("selected_list_position",
                outState.getInt("selected_list_position"));

        // apply() writes asynchronously and accumulates all edits on the shared editor.
        editor.apply();
    }
}
