/*
 * Stand-in for the tasks app's entity helper (com.velnenor.tasks, another app that is not part
 * of this project): reads a task row with its reminder rows as sub values; columns without a
 * value are left out of the entity.
 */
package com.velnenor.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorEntityIterator;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.DatabaseUtils;

public final class TasksEntity {
    private TasksEntity() {
    }

    /** The row's columns that hold a value; columns that are null are left out. */
    private static ContentValues nonNullValues(Cursor c) {
        ContentValues all = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, all);
        ContentValues values = new ContentValues();
        for (String key : all.keySet()) {
            Object value = all.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            }
        }
        return values;
    }

    /** Iterates the task rows of the cursor, each with its reminders. */
    public static EntityIterator newEntityIterator(Cursor cursor, final ContentResolver resolver) {
        return new CursorEntityIterator(cursor) {
            @Override
            public Entity getEntityAndIncrementCursor(Cursor c) {
                ContentValues values = nonNullValues(c);
                Entity entity = new Entity(values);
                Long id = values.getAsLong("_id");
                if (id != null) {
                    try (Cursor r = resolver.query(TasksContract.Reminders.CONTENT_URI, null,
                            "task_id=?", new String[] {String.valueOf(id)}, null)) {
                        while (r != null && r.moveToNext()) {
                            entity.addSubValue(TasksContract.Reminders.CONTENT_URI,
                                    nonNullValues(r));
                        }
                    }
                }
                c.moveToNext();
                return entity;
            }
        };
    }
}
