package com.velnenor.email.data;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.annotation.NonNull;

/**
 * A cursor wrapper that close all given cursors when closed.
 * Useful when this cursor is build up by using <code>addRow</code> invocations.
 */
public class ClosingMatrixCursor extends MatrixCursor {

    private final Cursor[] cursors;

    /**
     * Constructs a new cursor with {@code columnNames} describing the columns.
     *
     * @param cursors the cursors to close up later
     */
    public ClosingMatrixCursor(String[] columnNames, @NonNull Cursor... cursors) {
        super(columnNames);
        this.cursors = cursors;
    }

    @Override
    public void close() {
        // Null entries are skipped. The source cursors are closed before this cursor's own rows
        // are released.
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
        super.close();
    }
}
