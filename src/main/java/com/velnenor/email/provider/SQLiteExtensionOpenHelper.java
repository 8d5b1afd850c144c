/*
 * Keeps a second schema version, for extension tables, in a one-column somc_metadata table
 * alongside the SQLiteOpenHelper version, and brings it up to date when the database is opened.
 * Both getters report corruption to the error handler and return null. When the stored extension
 * version differs from the expected one, getReadableDatabase closes its handle and defers to
 * getWritableDatabase. That method runs the subclass's create, upgrade or downgrade hook and
 * records the new version in one transaction. readExtensionVersion caches the version in
 * extensionVersion, so later checks skip the query.
 */
package com.velnenor.email.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.mail.log.Elog;

public abstract class SQLiteExtensionOpenHelper extends SQLiteOpenHelper {
    /**
     * -1 means not read yet; 0 means somc_metadata could not be queried, which getWritableDatabase
     * treats as needing onCreateExtension.
     */
    private int extensionVersion = -1;
    private final int expectedExtensionVersion;
    private String databaseName;
    private final DatabaseErrorHandler errorHandler;

    protected SQLiteExtensionOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version, int extVersion, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        databaseName = name;
        this.errorHandler = errorHandler;
        expectedExtensionVersion = extVersion;
    }

    private int readExtensionVersion(SQLiteDatabase db) {
        if (extensionVersion == -1) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT ext_version FROM somc_metadata", null);
                // An empty somc_metadata table leaves the cache at -1, so the query runs again on
                // the next call.
                if (cursor.moveToFirst()) {
                    extensionVersion = cursor.getInt(0);
                }
            } catch (SQLException e) {
                // Any SQL error from the query, such as a missing table, counts as version 0.
                extensionVersion = 0;
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return extensionVersion;
    }

    private void writeExtensionVersion(SQLiteDatabase db, int version) {
        // Version 0 means no readable table, so the table is created with a single row; otherwise
        // its one row is updated in place.
        if (readExtensionVersion(db) == 0) {
            db.execSQL("CREATE TABLE somc_metadata(ext_version INT);");
            db.execSQL("INSERT INTO somc_metadata(ext_version) VALUES(" + version + ");");
        } else {
            db.execSQL("UPDATE somc_metadata SET ext_version=" + version + ";");
        }
    }

    protected abstract void onCreateExtension(SQLiteDatabase db);

    /**
     * Runs the base create, the base upgrade from 0 and then the extension create; nothing here
     * writes the extension version to somc_metadata.
     */
    protected void initializeDatabase(SQLiteDatabase db, int version) {
        onCreate(db);
        onUpgrade(db, 0, version);
        onCreateExtension(db);
    }

    protected abstract void onUpgradeExtension(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void onDowngradeExtension(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public final synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            Elog.errorFormatted(SQLiteExtensionOpenHelper.class, "SQLiteDatabaseCorruptException, "
                    + "Failed to access to SQLite database - %s", databaseName);
            // After corruption, thrown directly or as the cause of an SQLiteException, callers get
            // null instead of a database; other SQLite errors propagate.
            errorHandler.onCorruption(null);

            return null;
        } catch (SQLiteException e) {
            if (e.getCause() instanceof SQLiteDatabaseCorruptException) {
                Elog.wtfFormattedWithThrowable(SQLiteExtensionOpenHelper.class, e,
                        "SQLiteDatabaseCorruptException, Failed to access to SQLite database - %s",
                        databaseName);
                errorHandler.onCorruption(null);

                return null;
            } else {
                throw e;
            }
        }
        
        if (readExtensionVersion(db) == expectedExtensionVersion) {
            return db;
        } else {
            // A version mismatch needs the writable path to migrate; both getters lock this
            // instance, and this nested call re-enters the same lock.
            db.close();
            return getWritableDatabase();
        }
    }

    @Override
    public final synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException e) {
            Elog.wtfFormattedWithThrowable(SQLiteExtensionOpenHelper.class, e,
                    "SQLiteDatabaseCorruptException, Failed to access to SQLite database - %s",
                    databaseName);
            errorHandler.onCorruption(null);

            return null;
        } catch (SQLiteException e) {
            if (e.getCause() instanceof SQLiteDatabaseCorruptException) {
                Elog.wtfFormattedWithThrowable(SQLiteExtensionOpenHelper.class, e,
                        "SQLiteDatabaseCorruptException, Failed to access to SQLite database - %s",
                        databaseName);
                errorHandler.onCorruption(null);
                return null;
            } else {
                throw e;
            }
        }

        int version = readExtensionVersion(db);
        if (version != expectedExtensionVersion) {
            // The hook and the version write commit together. If the hook throws, endTransaction
            // rolls both back and the cache keeps the old value. For example, stored 2 and
            // expected 3 runs onUpgradeExtension(db, 2, 3) and then sets ext_version to 3.
            db.beginTransaction();
            try {
                if (version == 0) {
                    onCreateExtension(db);
                } else if (version < expectedExtensionVersion) {
                    onUpgradeExtension(db, version, expectedExtensionVersion);
                } else {
                    onDowngradeExtension(db, version, expectedExtensionVersion);
                }
                writeExtensionVersion(db, expectedExtensionVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Caches the now-current version so the next readable open returns the database without
        // querying again.
        extensionVersion = expectedExtensionVersion;

        return db;
    }
}
