/*
 * Shows the loader's rows in the search result list, taking the text from column 1 and the row
 * type from column 2. Type 0 rows use the history layout and type 1 rows the suggestion layout,
 * and the two declared view types keep recycled views of one layout from being handed to rows of
 * the other. newView stores each row's TextView in a ViewHolder tag, so bindView only sets text.
 */
package com.velnenor.email.toolbar.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;

class SearchResultListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    private static class ViewHolder {
        TextView text;
    }


    SearchResultListAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Column 2 is listItemType from the loader: 0 for history, 1 for suggestion.
     */
    private int getViewType(Cursor cursor) {
        return cursor.getInt(2);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.text.setText(cursor.getString(1));
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType((Cursor) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        ViewHolder viewHolder = new ViewHolder();
        switch(getViewType(cursor)) {
            case 0:
                view = inflater.inflate(R.layout.search_history_item, parent, false);
                viewHolder.text = (TextView) UiUtilities.findRequiredChildView(view, R.id.search_history_item);
                break;
            case 1:
                view = inflater.inflate(R.layout.search_suggestion_item, parent, false);
                viewHolder.text = (TextView) UiUtilities.findRequiredChildView(view, R.id.search_suggestion_item);
                break;
            // Any other type value has no layout, so it fails at once.
            default:
                throw new IllegalStateException("No matching list item view!");
        }

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Returns the previous cursor without closing it.
        return super.swapCursor(cursor);
    }
}
