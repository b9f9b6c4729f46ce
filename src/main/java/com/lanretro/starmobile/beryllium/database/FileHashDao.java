/*
 * Stores and looks up rows of the FileHash table, which maps an sfSha2 hex key to a fullFileSha2
 * hash plus an optional package name and signer key hash. Each public method opens the database
 * through the shared ReputationDatabaseHelper, runs one statement and, whenever the open
 * succeeded, closes it in a finally block so the helper's open count stays balanced. A failed open
 * or a thrown SQLException is logged and becomes a neutral result: -1, 0, null or an empty list.
 * Reads rebuild FileHashEntry objects from cursors, and inserts and updates build their columns
 * with toContentValues.
 */
package com.lanretro.starmobile.beryllium.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.database.model.FileHashEntry;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileHashDao {

    private FileHashDao() {
    }

    public static long insertFileHash(ReputationDatabaseHelper helper, FileHashEntry entry) {

        ContentValues values = toContentValues(entry);
        // -1 is returned when the database could not be opened, the same value insert gives when
        // it fails.
        long rowId = -1;
        SQLiteDatabase database = helper.openDatabase();
        if (database != null) {
            try {
                // sfSha2 is the primary key with COLLATE NOCASE, so inserting a key that already
                // exists in any letter case fails and yields -1 instead of replacing the row.
                rowId = database.insert("FileHash", null, values);
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return rowId;
    }

    private static ContentValues toContentValues(FileHashEntry entry) {
        ContentValues values = new ContentValues();
        values.put("sfSha2", entry.getSfSha2());
        values.put("fullFileSha2", entry.getFullFileSha2());
        // A null package name or signer hash is left out, so an insert stores NULL there and an
        // update keeps whatever the row already holds in those columns.
        if (entry.getPackageName() != null) {
            values.put("packageName", entry.getPackageName());
        }
        if (entry.getSignerKeySha2() != null) {
            values.put("signerKeySha2", entry.getSignerKeySha2());
        }
        return values;
    }

    public static FileHashEntry findFileHash(ReputationDatabaseHelper helper, byte[] sfSha2) {

        // The raw digest bytes are hex-encoded to match the TEXT key column, which compares
        // without regard to case.
        String sha2 = DigestUtils.toHex(sfSha2);
        String query = "SELECT  * FROM " + "FileHash" + " WHERE " + "sfSha2" + " = '" + sha2 + "'";
        Cursor cursor = null;
        FileHashEntry entry = null;
        SQLiteDatabase database = helper.openDatabase();
        if (database != null) {
            try {
                cursor = database.rawQuery(query, null);
                // Only the first row is read; sfSha2 is the primary key, so at most one row
                // matches.
                if (cursor != null && cursor.moveToFirst()) {
                    entry = new FileHashEntry();
                    // Columns are read by position, relying on the FileHash column order set in
                    // onCreate: sfSha2, fullFileSha2, packageName, signerKeySha2.
                    entry.setSfSha2(cursor.getString(0));
                    entry.setFullFileSha2(cursor.getString(1));
                    // The name check only confirms the column exists; the value still comes from
                    // the fixed position.
                    if (cursor.getColumnIndex("packageName") != -1) {
                        entry.setPackageName(cursor.getString(2));
                    }
                    if (cursor.getColumnIndex("signerKeySha2") != -1) {
                        entry.setSignerKeySha2(cursor.getString(3));
                    }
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

    /**
     * Collects the fullFileSha2 value of every row in cursor order, returning an empty list when
     * the cursor is null, lacks that column or has no rows; the caller closes the cursor.
     */
    private static List extractFullFileSha2s(Cursor cursor) {
        List<String> list = new ArrayList<String>();
        int fullFileSha2ColumnIndex;
        if (cursor != null && ((fullFileSha2ColumnIndex =
                cursor.getColumnIndex("fullFileSha2")) != -1)) {

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(fullFileSha2ColumnIndex));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    public static List findFileHashesBySignerKey(ReputationDatabaseHelper
                                                  helper, String signerKeySha2) {
        // Find all fullFileSha2 values in the FileHash table that have signerKeySha2 set to the
        // specified value.
        String query = "SELECT " + "* FROM " + "FileHash" + " WHERE "
                + "signerKeySha2" + " = ?";
        Cursor cursor = null;
        SQLiteDatabase database = helper.openDatabase();
        // Returning here without closeDatabase keeps the count balanced, because a failed open
        // does not raise the helper's open count.
        if (database == null) {
            return Collections.emptyList();
        }
        try {
            // String.valueOf turns a null key into the text "null", so a null argument matches
            // only rows holding that text, never rows whose signerKeySha2 is NULL.
            cursor = database.rawQuery(query, new String[]{String.valueOf(signerKeySha2)});
            // The list is fully built before the finally block closes the cursor.
            return extractFullFileSha2s(cursor);
        } catch (SQLException e) {
            BerylliumLogger.getLogger().error("Beryllium database error.", e);
            return Collections.emptyList();
        } finally {
            ReputationDatabaseHelper.closeCursor(cursor);
            helper.closeDatabase();
        }
    }

    public static List findFileHashesByPackageAndSigner(ReputationDatabaseHelper helper, String packageName,
                                                     String signerKeySha2) {
        // Find all fullFileSha2 values in the FileHash table that have both packageName and signerKeySha2
        // set to the specified values.
        String query = "SELECT " + "* FROM " + "FileHash" + " WHERE "
                + "packageName" + " = ?" + " AND "
                + "signerKeySha2" + " = ?";
        Cursor cursor = null;
        SQLiteDatabase database = helper.openDatabase();
        if (database == null) {
            return Collections.emptyList();
        }
        try {
            // Both conditions must hold; nulls become the text "null" here as well.
            cursor = database.rawQuery(query,
                    new String[]{String.valueOf(packageName), String.valueOf(signerKeySha2)});
            return extractFullFileSha2s(cursor);
        } catch (SQLException e) {
            BerylliumLogger.getLogger().error("Beryllium database error.", e);
            return Collections.emptyList();
        } finally {
            ReputationDatabaseHelper.closeCursor(cursor);
            helper.closeDatabase();
        }
    }

    public static int updateFileHash(ReputationDatabaseHelper helper, FileHashEntry entry) {
        ContentValues values = toContentValues(entry);
        SQLiteDatabase database = helper.openDatabase();
        int count = 0;
        if (database != null) {
            try {
                // Matches on sfSha2, the primary key, so the count is 0 or 1; every column from
                // toContentValues is rewritten, including sfSha2 with the entry's own value.
                count = database.update("FileHash", values, "sfSha2" + " = ?",
                        new String[]{entry.getSfSha2()});
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return count;
    }

    public static int deleteFileHash(ReputationDatabaseHelper helper, FileHashEntry entry) {
        SQLiteDatabase database = helper.openDatabase();
        int count = 0;
        if (database != null) {
            try {
                // Only the entry's sfSha2 decides which row goes; its other fields are ignored.
                count = database.delete("FileHash", "sfSha2" + " = ?",
                        new String[]{entry.getSfSha2()});
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Beryllium database error.", e);
            } finally {
                helper.closeDatabase();
            }
        }
        return count;
    }

}
