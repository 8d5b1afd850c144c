/*
 * Shows a dialog listing string-resource labels from which the user picks one entry, and reports
 * each pick to the fragment set as its target. newInstance stores the title, the label resource
 * ids and the preselected index in the arguments bundle. onAttach then resolves the target
 * fragment into the listener, and onCreateDialog reads the arguments, turns the ids into strings
 * and builds the AlertDialog. A target fragment implementing the callback interface must be set
 * before the dialog attaches, or attaching throws.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.velnenor.email.R;

public class SingleChoiceDialogFragment extends DialogFragment {

    /**
     * Assigned in onAttach from the target fragment and called by the list item click handler.
     */
    private SingleChoiceDialogClickListener listener;

    /**
     * Values go into the arguments bundle rather than fields so they are still available when the
     * system recreates the fragment.
     */
    public static SingleChoiceDialogFragment newInstance(int title, int[] choiceItems,
                int checkedItem) {

        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putIntArray("choice_items", choiceItems);
        args.putInt("checked_item", checkedItem);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Resolves each resource id to its string, keeping the order. An empty array yields null
     * rather than an empty array. This needs the fragment attached, because it uses getActivity.
     */
    private String[] getChoiceLabels(int[] labels) {
        String[] stringLabels = null;
        if (labels.length > 0) {
            Resources res = getActivity().getResources();
            stringLabels = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                stringLabels[i] = res.getString(labels[i]);
            }
        }
        return stringLabels;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment targetFragment = getTargetFragment();
        // Failing here reports a missing target at attach time instead of on the first click.
        if (targetFragment == null) {
            throw new IllegalArgumentException("Target fragment can not be null. " +
            "Forgot to set SingleChoiceDialogClickListener?");
        }
        try {
            listener = (SingleChoiceDialogClickListener) targetFragment;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the offending target.
            throw new ClassCastException(
                    targetFragment.toString() + " must implement SingleChoiceDialogClickListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity fragmentActivity = getActivity();

        Bundle args = getArguments();
        int title = args.getInt("title");
        String[] choiceItems = getChoiceLabels(args.getIntArray("choice_items"));
        int checkedItem = args.getInt("checked_item");

        // Each row uses a custom layout, and the label is shown in the checked text view with that
        // id.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragmentActivity,
                R.layout.checked_text_view_single_choice_mode,
                R.id.custom_checked_text_view, choiceItems);

        return new AlertDialog.Builder(fragmentActivity)
            .setTitle(title)
            .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onChoiceSelected(dialog, which);
                }
            }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel closes the dialog without telling the listener.
                        dialog.cancel();
                }
            }).create();
    }

    public interface SingleChoiceDialogClickListener {

        /**
         * Callback invoked when an item is selected in the dialog.
         *
         * @param dialog    The dialog instance that received the click
         * @param which     Which item in the dialog was clicked (0-based index)
         */
        void onChoiceSelected(DialogInterface dialog, int which);
    }
}
