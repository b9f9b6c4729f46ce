/*
 * Manages the FileReputation table, a cache keyed by fullFileSha2 that holds a reputation blob, an
 * expiration value and a format version per hash. Each public method opens the database through
 * the shared ReputationDatabaseHelper, runs its statements and closes it in a finally block, so
 * the helper's open count returns to where it was. Failures are logged and reported as 0, -1 or
 * null rather than thrown. The private deleteReputationBySha2 neither opens nor closes anything
 * and is reused by single, bulk and replacing writes.
 */
package com.lanretro.starmobile.beryllium.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.Iterator;
import java.util.List;

public final class FileReputationDao {

    private FileReputationDao() {
    }

    /**
     * Needs an already open database from the caller; returns the rows removed, at most 1 since
     * fullFileSha2 is the primary key, matched without regard to case.
     */
    private static int deleteReputationBySha2(SQLiteDatabase database, String sha2) {
        return database.delete("FileReputation", "fullFileSha2" + " = ?",
                new String[]{sha2});
    }

    public static int deleteReputation(ReputationDatabaseHelper helper, CacheEntry entry) {
        SQLiteDatabase database = helper.openDatabase();
        int count = 0;
        if (database != null) {
            try {
                count = deleteReputationBySha2(database, entry.getFullFileSha2());
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return count;
    }

    public static int deleteReputations(ReputationDatabaseHelper helper, List sha2List) {
        SQLiteDatabase database = helper.openDatabase();
        int totalCount = 0;
        if (database != null) {
            try {
                // All deletes share one open database and are not wrapped in a transaction, so
                // each takes effect as it runs.
                for (Iterator<String> iterator = sha2List.iterator(); iterator.hasNext(); ) {
                    totalCount += deleteReputationBySha2(database, iterator.next());
                }
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
                // Rows removed by earlier iterations stay removed even though 0 is returned; for
                // example, if the third of five deletes throws, two rows are gone and the result
                // is 0.
                totalCount = 0;
            } finally {
                helper.closeDatabase();
            }
        }
        return totalCount;
    }

    public static long countReputations(ReputationDatabaseHelper helper) {
        SQLiteDatabase database = helper.openDatabase();
        // -1 marks a count that could not be read, distinct from an empty table, which gives 0.
        long reputationCount = -1;
        if (database != null) {
            SQLiteStatement statement = null;
            try {
                String query = "SELECT COUNT(*) FROM " + "FileReputation";
                statement = database.compileStatement(query);
                reputationCount = statement.simpleQueryForLong();
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                if (statement != null) {
                    // The compiled statement is released on every path, including after a failed
                    // query.
                    statement.close();
                }
                helper.closeDatabase();
            }
        }
        return reputationCount;
    }

    public static CacheEntry findReputation(ReputationDatabaseHelper helper, String sha2) {
        String query = "SELECT  * FROM " + "FileReputation" + " WHERE "
                + "fullFileSha2" + " = ?";
        Cursor cursor = null;
        CacheEntry entry = null;
        SQLiteDatabase database = helper.openDatabase();
        if (database != null) {
            try {
                cursor = database.rawQuery(query, new String[]{String.valueOf(sha2)});
                if (cursor != null && cursor.moveToFirst()) {

                    entry = new CacheEntry();
                    // Columns are looked up by name here, so this read does not depend on the
                    // table's column order.
                    entry.setFullFileSha2(cursor.getString(cursor.getColumnIndex("fullFileSha2")));
                    entry.setReputation(cursor.getBlob(cursor.getColumnIndex("reputation")));
                    entry.setExpiration(cursor.getLong(cursor.getColumnIndex("expiration")));
                    entry.setFormatVersion(cursor.getInt(cursor.getColumnIndex("formatVersion")));
                }
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                ReputationDatabaseHelper.closeCursor(cursor);
                helper.closeDatabase();
            }
        }

        return entry;
    }

    public static int clearReputations(ReputationDatabaseHelper helper) {
        SQLiteDatabase database = helper.openDatabase();
        int count = 0;
        if (database != null) {
            try {
                // A null where clause removes every row of the table.
                count = database.delete("FileReputation", null, null);
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return count;
    }

    public static long insertReputation(ReputationDatabaseHelper helper, CacheEntry entry) {

        ContentValues values;
        long rowId = -1;
        SQLiteDatabase database = helper.openDatabase();
        if (database != null) {
            try {
                // Removing any row with the same hash first turns this into a replace; without it
                // the insert would hit the primary key and return -1. Inserting hash ab01 twice
                // leaves one row with the second entry's values.
                deleteReputationBySha2(database, entry.getFullFileSha2());

                values = new ContentValues();
                values.put("fullFileSha2", entry.getFullFileSha2());
                values.put("expiration", entry.getExpiration());
                values.put("reputation", entry.getReputation());
                values.put("formatVersion", entry.getFormatVersion());
                rowId = database.insert("FileReputation", null, values);
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return rowId;
    }
}
