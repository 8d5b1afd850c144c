/*
 * Lets the user name a new folder under a chosen parent and asks the Controller to create it.
 * Arguments from newInstance are read in onCreate, and onActivityCreated starts a loader over the
 * account's mailboxes. onLoadFinished turns the rows into parallel spinner lists plus a per-parent
 * set of lowercase names, then setupViews wires the buttons, the text watcher and, for EAS
 * accounts only, the parent spinner. Each edit, and each spinner change after the first, re-runs
 * validation, which drives the Create button through the shared nameIsValid flag. Saved state
 * carries the spinner position and nameIsValid across recreation.
 */
package com.velnenor.email.folder;

import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sonyericsson.email.utils.DeviceType;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Controller;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Folder creation dialog fragment.
 */
public class FolderCreationDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static final String TAG = "FolderCreationDialogFragment";

    /**
     * Derived from the tag, so every initLoader call from this fragment asks for the same loader
     * id.
     */
    private static final int LOADER_ID = TAG.hashCode();

    private static final Uri MAILBOX_URI = Mailbox.CONTENT_URI;

    /**
     * onLoadFinished reads parentServerId, type, serverId and _id from this projection by
     * column name.
     */
    private static final String[] PROJECTION = {
            "_id",
            "displayName",
            "parentKey",
            "serverId",
            "parentServerId",
            "type",
    };

    protected EditText nameInput;

    protected Button createButton;

    /**
     * Spinner labels; folderServerIds and parentKeys hold the matching server ID and database ID
     * at the same index, with index 0 the root entry.
     */
    private List<String> folderNames;

    /**
     * Parent given by the caller; for an EAS account, -1 means the parent key is taken from the
     * spinner instead.
     */
    protected long parentKey;

    /**
     * Parent server ID from the caller; for an EAS account, null means the spinner choice is used
     * instead.
     */
    protected String serverId;

    private List<String> folderServerIds;

    private List<Integer> parentKeys;

    private String protocol;

    protected long accountId;

    private String displayName;

    private Spinner subfolderSpinner;

    protected String lastName;

    /**
     * Maps a parentServerId to the lowercase display names of every loaded folder under it, used
     * only for the duplicate check; null until the first load finishes.
     */
    private Map<String, List<String>> folderNamesByParent;

    /**
     * Shared result of validateFolderName and checkDuplicateName; it also sets the Create button
     * state in setupViews and is saved across recreation.
     */
    protected boolean nameIsValid;

    /**
     * False until the spinner's first selection callback, which is not validated.
     */
    private boolean spinnerReady;

    /**
     * Position restored from saved state and reapplied in setupViews, then updated on each
     * selection.
     */
    private int spinnerSelection;

    /**
     * Kept from onCreateView so onLoadFinished can wire the views once data arrives.
     */
    private View rootView;

    public FolderCreationDialogFragment() {
    }

    /**
     * Get an new instance of the folder creation dialog.
     *
     * @param accountId ID of the account where the folder will be created.
     * @param displayName Display name of the account.
     * @param protocol Account protocol.
     * @param serverId Mailbox parent server ID.
     * @param parentKey Mailbox parent ID.
     * @return New instance.
     */
    public static FolderCreationDialogFragment newInstance(long accountId, String displayName,
            String protocol, String serverId, long parentKey) {
        FolderCreationDialogFragment fragment = new FolderCreationDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("accountId", accountId);
        arguments.putString("protocol", protocol);
        arguments.putString("displayName", displayName);
        arguments.putString("serverId", serverId);
        arguments.putLong("parentKey", parentKey);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Width is the display width minus the margin on each side, e.g. a 1080 px display with a 48
     * px margin gives 1080 - 96 = 984 px.
     */
    private void adjustDialogWidth() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        WindowManager.LayoutParams layoutParams
                = getDialog().getWindow().getAttributes();
        layoutParams.width = size.x - getResources().
                getDimensionPixelOffset(R.dimen.create_folder_additional_margins) * 2;

        getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * Convenience function to show the dialog in the specified fragment manager.
     *
     * @param fragmentManager The fragment manager.
     * @param accountId The account ID.
     * @param displayName The display name of the account.
     * @param protocol The account protocol.
     * @param serverId The server ID of the parent folder.
     * @param parentKey The database ID of the parent folder.
     */
    public static void showDialog(
            FragmentManager fragmentManager, long accountId,
            String displayName, String protocol, String serverId, int parentKey) {
        // parentKey arrives as an int here and is widened to long for the arguments.
        FolderCreationDialogFragment
                .newInstance(accountId, displayName, protocol, serverId, parentKey)
                .show(fragmentManager, TAG);
    }

    /**
     * Can only clear nameIsValid, never set it, so it must run after validateFolderName has reset
     * the flag. The typed name is lowercased with the default locale, as the stored names were, so
     * "Work" clashes with an existing "work" under the same parent. Before the first load the map
     * is null and the check is skipped.
     */
    private void checkDuplicateName() {
        String folderName = nameInput.getText().toString();
        if (folderNamesByParent == null) {
            return;
        }
        // For EAS with no fixed parent this is the spinner's choice, so the check follows
        // whichever parent is selected.
        String selectedServerId = getSelectedParentServerId();
        List<String> names = folderNamesByParent.get(selectedServerId);
        if (names != null) {
            if (names.contains(folderName.toLowerCase(Locale.getDefault()))) {
                nameInput.setError(String.format(
                        getString(R.string.create_folder_dialog_error_name_already_used),
                        folderName));
                nameIsValid = false;
            }
        }
    }

    /**
     * Order matters: the format check resets nameIsValid to true before the duplicate check may
     * clear it.
     */
    private boolean isInputValid(String lastName) {
        validateFolderName(lastName);
        checkDuplicateName();

        return nameIsValid;
    }

    /**
     * Only EAS accounts can take the spinner branch; for other protocols subfolderSpinner is never
     * set up.
     */
    private String getSelectedParentServerId() {
        if (Protocol.isEas(getContext(), protocol) && serverId == null) {
            return folderServerIds.get(subfolderSpinner.getSelectedItemPosition());
        }
        return serverId;
    }

    /**
     * Mirrors getSelectedParentServerId: the spinner position indexes parentKeys, which was filled
     * in step with folderServerIds.
     */
    private long getSelectedParentKey() {
        if (Protocol.isEas(getContext(), protocol) && parentKey == -1) {
            return parentKeys.get(subfolderSpinner.getSelectedItemPosition());
        }
        return parentKey;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String accountKey = Long.toString(accountId);

        // Limits the rows to this account's mailboxes that have a display name.
        String selection = "accountKey=? and displayName not null";

        String[] selectionArgs = { accountKey };

        return new CursorLoader(getContext(), MAILBOX_URI, PROJECTION,
                selection, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Cursor data) {
        // All three spinner lists are rebuilt on each load so their indexes stay aligned with
        // spinner positions.
        folderNames = new ArrayList<>();
        folderServerIds = new ArrayList<>();
        parentKeys = new ArrayList<>();
        // The root entry always sits at position 0, paired with server ID "0" and the caller's
        // parentKey narrowed to int.
        folderServerIds.add("0"); // root folder
        parentKeys.add((int) parentKey); // root folder
        folderNames.add(
                String.format(getString(R.string.create_folder_root_folder_prefix),
                        displayName));

        folderNamesByParent = new HashMap<>();

        FolderProperties folderProperties = FolderProperties.getInstance();

        if (data.getCount() > 0) {
            data.moveToFirst();
            while (!data.isAfterLast()) {
                String parentServerId = data
                        .getString(data.getColumnIndex("parentServerId"));
                // Rows are grouped by parent server ID; a new list is started the first time a
                // parent is seen.
                List<String> names = folderNamesByParent.get(parentServerId);

                if (names == null) {
                    names = new ArrayList<>();
                }

                // This local displayName hides the account-name field, which was already used for
                // the root entry above.
                String displayName = folderProperties.getDisplayName(getContext(), data);
                int type = data.getInt(data.getColumnIndex("type"));
                // Only rows whose type is 0 through 6 become spinner choices, but every row's name
                // still goes into the duplicate map below.
                if (type <= 6 && type >= 0) {
                    folderNames.add(displayName);
                    folderServerIds
                            .add(data.getString(data.getColumnIndex("serverId")));
                    parentKeys.add(data.getInt(data.getColumnIndex("_id")));
                }

                names.add(displayName.toLowerCase(Locale.getDefault()));
                folderNamesByParent.put(parentServerId, names);

                data.moveToNext();
            }
        }

        // Views are wired only now, so the spinner adapter receives the finished folderNames list.
        setupViews(rootView);
    }

    /**
     * setupViews.
     * @param view root.
     */
    public void setupViews(View view) {
        View cancelButton = view.findViewById(R.id.dialog_cancel_button);
        createButton = (Button) view.findViewById(R.id.dialog_create_folder_button);
        nameInput = (EditText) view.findViewById(R.id.dialog_folder_name_input);

        cancelButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        nameInput.addTextChangedListener(this);

        // For other protocols the parent label, divider and spinner stay hidden and
        // subfolderSpinner stays null.
        if (Protocol.isEas(getContext(), protocol)) {
            view.findViewById(R.id.dialog_subfolder_name_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.spinner_divider_id).setVisibility(View.VISIBLE);

            subfolderSpinner = (Spinner) view.findViewById(R.id.dialog_subfolder_name_input);
            subfolderSpinner.setVisibility(View.VISIBLE);

            ArrayAdapter<String> adapter
                    = new ArrayAdapter<>(getContext(),
                    R.layout.folder_creation_dialog_spinner_item, folderNames);

            subfolderSpinner.setAdapter(adapter);
            subfolderSpinner.setOnItemSelectedListener(this);
            // Reapplies a position restored in onCreate; on a fresh dialog this is 0, the root
            // entry.
            subfolderSpinner.setSelection(spinnerSelection);
        }

        // False on a fresh dialog, so Create stays disabled until a valid name is typed; after
        // recreation the saved value is used.
        createButton.setEnabled(nameIsValid);
    }

    /** Verify if folder name is valid */
    protected void validateFolderName(String folderName) {
        // Checks stop at the first failure: empty, then a leading whitespace character (" Inbox"),
        // then a caret anywhere ("a^b"); each sets its own error on the input.
        nameIsValid = true;
        if (TextUtils.isEmpty(folderName)) {
            nameIsValid = false;
            nameInput.setError(getString(R.string.create_folder_dialog_error_invalid_empty));
        } else if (Pattern.compile("^\\s").matcher(folderName).find()) {
            nameIsValid = false;
            nameInput.setError(getString(R.string.create_folder_dialog_error_invalid_space));
        } else if (Pattern.compile("\\^").matcher(folderName).find()) {
            nameIsValid = false;
            nameInput.setError(getString(R.string.create_folder_dialog_error_invalid_name, "^"));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit re-validates the whole name against the currently selected parent.
        lastName = s.toString();
        createButton.setEnabled(isInputValid(lastName));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onClick(View v) {
        // Both Create and Cancel dismiss the dialog; only Create asks the Controller for the
        // folder and tells the folder list to select the parent once it reloads.
        if (v.getId() == R.id.dialog_create_folder_button) {
            Controller.getInstance(v.getContext())
                    .createFolder(
                            v.getContext(),
                            accountId,
                            nameInput.getText().toString(),
                            getSelectedParentServerId());

            FolderListFragment folderList = ((FolderListFragment) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag(FolderListFragment.TAG));

            if (folderList != null) {
                folderList.selectFolderOnLoad(getSelectedParentKey());
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            displayName = args.getString("displayName");
            protocol = args.getString("protocol");
            accountId = args.getLong("accountId");
            serverId = args.getString("serverId");
            parentKey = args.getLong("parentKey");
        }

        if (savedInstanceState != null) {
            // Only EAS accounts save a spinner position, matching onSaveInstanceState.
            if (Protocol.isEas(getContext(), protocol)) {
                spinnerSelection = savedInstanceState.getInt("spinnerSelection");
            }
            nameIsValid = savedInstanceState.getBoolean("nameIsValid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialog_folder_creation,
                container, false);

        getDialog().setTitle(R.string.create_folder_dialog_title);

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first callback only arms spinnerReady; later ones re-validate because a name may be
        // taken under one parent and free under another, and a valid result clears any stale
        // error.
        if (spinnerReady) {
            boolean valid = isInputValid(nameInput.getText().toString());
            createButton.setEnabled(valid);
            if (valid) {
                nameInput.setError(null);
            }
        } else {
            spinnerReady = true;
        }
        spinnerSelection = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Protocol.isEas(getContext(), protocol)) {
            // The spinner only exists once the folders have been loaded.
            outState.putInt("spinnerSelection", subfolderSpinner != null
                    ? subfolderSpinner.getSelectedItemPosition() : spinnerSelection);
        }
        outState.putBoolean("nameIsValid", nameIsValid);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tablets keep the dialog's default width.
        if (!DeviceType.isDeviceType(getContext(), DeviceType.TABLET)) {
            adjustDialogWidth();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
