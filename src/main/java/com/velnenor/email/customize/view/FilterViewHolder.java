/*
 * Binds a filter row of the customize list: a display name, a description from CustomizeUtil and a
 * switch. The checked field follows the switch through its change listener, so isChecked reports
 * both the value handed to bindFilter and any later toggle by the user. A click on the switch
 * records SWITCH before the click is passed on to the base holder.
 */
package com.velnenor.email.customize.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.customize.CustomizeUtil;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

public class FilterViewHolder extends AbstractViewHolder implements View.OnClickListener {
    private final TextView nameView;
    private final TextView descriptionView;
    private final SwitchCompat switchView;
    private final Context context;
    private boolean checked;
    private long folderId;

    public boolean isChecked() {
        return checked;
    }

    public FilterViewHolder(final RecyclerViewCursorAdapter adapter, View itemView) {
        super(adapter, itemView);
        context = itemView.getContext().getApplicationContext();
        nameView = (TextView) itemView.findViewById(R.id.folder_name);
        descriptionView = (TextView) itemView.findViewById(R.id.mailbox_description);
        switchView = (SwitchCompat) itemView.findViewById(R.id.folder_switch);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked = isChecked;
            }
        });
    }

    /**
     * Called from bind only for rows that CustomizeUtil.isFilterFolder accepts; folderId and
     * checked are reset here on every bind because a recycled holder still holds the previous
     * row's values.
     */
    @Override
    public void bindFilter(Cursor cursor, boolean isChecked) {
        folderId = FolderListUtil.getId(cursor);
        int mailboxType = FolderListUtil.getMailboxType(cursor);
        checked = isChecked;

        String defaultName = FolderListUtil.getDisplayName(cursor);
        CharSequence folderName = FolderListUtil.getFolderDisplayName(context, mailboxType,
                folderId, defaultName);
        nameView.setText(folderName);
        descriptionView.setText(CustomizeUtil.getFolderProperty(context, folderId));
        // If the state changes, setChecked fires the listener, which writes the same value back
        // into checked.
        switchView.setChecked(checked);
        switchView.setOnClickListener(this);
    }

    public long getFolderId() {
        return folderId;
    }

    /**
     * Only the switch gets this listener, so a click that arrives here always means SWITCH.
     */
    @Override
    public void onClick(View v) {
        clickedView = ClickedView.SWITCH;
        super.onClick(v);
    }
}
