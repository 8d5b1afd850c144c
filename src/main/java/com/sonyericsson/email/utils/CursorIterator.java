/*
 * Wraps a Cursor as an Iterator whose next() advances the cursor and returns that same cursor,
 * optionally closing it when hasNext() finds no row left.
 */
package com.sonyericsson.email.utils;

import android.database.Cursor;

import java.util.Iterator;

class CursorIterator implements Iterator {
    final boolean closeWhenDone;
    Cursor cursor;

    CursorIterator(Cursor cursor, boolean shouldClose) {
        closeWhenDone = shouldClose;
        this.cursor = cursor;
        // Starting before row 0 makes the first next() land on row 0.
        this.cursor.moveToPosition(-1);
    }

    public Cursor nextCursor() {
        this.cursor.moveToNext();
        return this.cursor;
    }

    @Override
    public boolean hasNext() {
        // With three rows, hasNext() is false once position reaches 2.
        boolean hasNext = this.cursor.getPosition() < (this.cursor.getCount() - 1);
        if (!hasNext && this.closeWhenDone) {
            this.cursor.close();
        }
        return hasNext;
    }

    @Override
    public Object next() {
        return this.nextCursor();
    }

    @Override
    public void remove() {
    }
}
