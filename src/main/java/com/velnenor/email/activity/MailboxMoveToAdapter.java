package com.velnenor.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * The folders that messages can be moved to: those of the messages' account that take moved
 * mail (the same types Mailbox.canMove allows), except the folder they are in now and the search
 * results (type 8), which hold no mail of their own on the server.
 */
public class MailboxMoveToAdapter extends CursorAdapter {

    private static final String[] PROJECTION = { "_id", "displayName", "type" };
    /** The types that Mailbox.canMove refuses (3, 4 and the non-mail folders from 64) take none. */
    private static final String SELECTION =
            "accountKey=? AND _id!=? AND type!=3 AND type!=4 AND type!=8 AND type<64";

    public MailboxMoveToAdapter(Context context) {
        super(context, null, 0);
    }

    public static Loader<Cursor> createLoader(Context context, long accountId, long mailboxId) {
        return new CursorLoader(context, Mailbox.CONTENT_URI, PROJECTION, SELECTION,
                new String[] { Long.toString(accountId), Long.toString(mailboxId) },
                "type, displayName");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view.findViewById(R.id.first_line_text);
        name.setText(FolderProperties.getInstance().getDisplayName(context, cursor));
    }
}
