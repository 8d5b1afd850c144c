/*
 * Keeps each account's quick responses as one JSON array string in the private shared preferences
 * file quick_responses, keyed by the account id in decimal. The screen is a ListView filled by
 * QuickResponseFinder, which loads the list in the background and, when the list is editable,
 * appends an add row. Tapping a row opens a dialog that reads the list again from preferences,
 * changes it, saves the whole list back and reloads the view. The tracker links the background
 * loads to this fragment and cancels them in onDestroy.
 */
package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists an account's quick responses, the short texts that can be inserted while composing, and
 * lets the user add, change and delete them. The last row adds a new one.
 */
public class AccountSettingsEditQuickResponsesFragment extends Fragment {

    private static final String PREFERENCES = "quick_responses";

    private Account account;
    private ListView listView;
    private final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();

    public static AccountSettingsEditQuickResponsesFragment newInstance(Account account) {
        AccountSettingsEditQuickResponsesFragment fragment =
                new AccountSettingsEditQuickResponsesFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    /** The account's quick responses, in the order they were added. */
    public static List<String> load(Context context, long accountId) {
        List<String> responses = new ArrayList<>();
        // Account 12 is stored under the key "12", and an account with nothing saved gets an empty
        // list.
        String json = prefs(context).getString(String.valueOf(accountId), null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    responses.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A damaged list reads as empty.
            }
        }
        return responses;
    }

    public static void save(Context context, long accountId, List<String> responses) {
        // The whole list is rewritten each time; apply updates the in-memory preferences at once,
        // so a load right after sees the new list.
        prefs(context).edit()
                .putString(String.valueOf(accountId), new JSONArray(responses).toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Loads the quick responses in the background and shows them in the list. When editable, a
     * last row adds a new response; the click listener gets the row clicked.
     */
    public static class QuickResponseFinder extends EmailAsyncTask<Void, Void, List<String>> {
        private final long accountId;
        private final ListView listView;
        private final Context context;
        private final String newRowText;
        private final AdapterView.OnItemClickListener listener;
        private final boolean editable;

        public QuickResponseFinder(EmailAsyncTask.Tracker tracker, long accountId,
                ListView listView, Context context, String newRowText,
                AdapterView.OnItemClickListener listener, boolean editable) {
            super(tracker);
            this.accountId = accountId;
            this.listView = listView;
            this.context = context;
            this.newRowText = newRowText;
            this.listener = listener;
            this.editable = editable;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return load(context, accountId);
        }

        @Override
        protected void onSuccess(List<String> responses) {
            // This is a copy, so the add row never enters the list that load returned. The add row
            // sits at index responses.size(), which edit treats as a new response: with two
            // responses, rows 0 and 1 edit and row 2 adds.
            List<String> rows = new ArrayList<>(responses);
            if (editable && newRowText != null) {
                rows.add(newRowText);
            }
            listView.setAdapter(new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_1, rows));
            listView.setOnItemClickListener(listener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        account = getArguments().getParcelable("account");
        // Built in code rather than from a layout; reload fills it.
        listView = new ListView(getContext());
        reload();
        return listView;
    }

    private void reload() {
        new QuickResponseFinder(tracker, account.id, listView, getContext(),
                getString(R.string.quick_response_add_action),
                (parent, view, position, id) -> edit(position), true).execute();
    }

    /** Edits the response at the position, or adds one from the last row. Empty text deletes. */
    private void edit(final int position) {
        final Context context = getContext();
        // The list is read again from preferences rather than taken from the adapter, so the
        // position indexes the stored order.
        final List<String> responses = load(context, account.id);
        final boolean isNew = position >= responses.size();
        final EditText text = new EditText(context);
        if (!isNew) {
            text.setText(responses.get(position));
        }
        new AlertDialog.Builder(context)
                .setView(text)
                .setPositiveButton(R.string.okay_action, (dialog, which) -> {
                    // Trimmed, so a response made only of spaces counts as empty: on the add row
                    // nothing is added, and on an existing row that response is deleted.
                    String value = text.getText().toString().trim();
                    if (isNew) {
                        if (!value.isEmpty()) {
                            responses.add(value);
                        }
                    } else if (value.isEmpty()) {
                        // An int argument removes by index, not by value, and the responses after
                        // it move up by one.
                        responses.remove(position);
                    } else {
                        responses.set(position, value);
                    }
                    save(context, account.id, responses);
                    // The adapter is rebuilt from the saved list, which also moves the add row to
                    // its new index.
                    reload();
                })
                .setNegativeButton(R.string.cancel_action, null)
                .show();
    }

    @Override
    public void onDestroy() {
        // Cancels the finders this fragment started through the tracker, before the fragment
        // itself is destroyed.
        tracker.cancelAll();
        super.onDestroy();
    }
}
