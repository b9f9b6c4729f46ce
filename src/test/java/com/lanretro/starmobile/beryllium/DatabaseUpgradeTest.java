/*
 * Builds version 1 and version 2 Beryllium.db files by hand, each with one FileHash row and one
 * FileReputation row holding raw bytes. It then opens them through ReputationDatabaseHelper and
 * checks that the upgrade to version 3 keeps every row, with its hashes turned into lowercase hex.
 * Version 2 also has package name and signer key columns, which are checked too.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.database.model.FileHashEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * Their lowercase hex forms, "ab01" and "cd02", are what the upgraded rows must hold.
     */
    private static final byte[] SF = {(byte) 0xAB, 0x01};
    private static final byte[] FULL = {(byte) 0xCD, 0x02};

    /** Writes a database of the given old version with one FileHash and one FileReputation row. */
    private static ReputationDatabaseHelper openOld(int version) throws Exception {
        Context context = TestSupport.freshContext();
        // Removes any database a prior run left, so each version starts from an empty file.
        context.deleteDatabase("Beryllium.db");
        // openOrCreateDatabase needs the directory to exist.
        context.getDatabasePath("Beryllium.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Beryllium.db"), null);
        old.execSQL("CREATE TABLE SchemaFormat (schemaFormat INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE FileReputation (fullFileSha2 BLOB PRIMARY KEY, expiration INT8,"
                + " formatVersion INTEGER, reputation BLOB)");
        old.execSQL("INSERT INTO SchemaFormat VALUES (7)");
        old.execSQL("INSERT INTO FileReputation VALUES (?, ?, ?, ?)",
                new Object[]{FULL, Long.MAX_VALUE, 2, new byte[]{9}});
        if (version == 1) {
            old.execSQL("CREATE TABLE FileHash (sfSha2 BLOB PRIMARY KEY, fullFileSha2 BLOB)");
            old.execSQL("INSERT INTO FileHash VALUES (?, ?)", new Object[]{SF, FULL});
        } else {
            old.execSQL("CREATE TABLE FileHash (sfSha2 BLOB PRIMARY KEY, fullFileSha2 BLOB,"
                    + " packageName TEXT, signerKeySha2 TEXT)");
            // The signer key hash is stored in uppercase, so the test can show that the upgrade
            // lowercases it.
            old.execSQL("INSERT INTO FileHash VALUES (?, ?, ?, ?)", new Object[]{SF, FULL, "com.example.old", "EF03"});
        }
        // The stored version is what tells the helper which upgrade steps to run when it opens the
        // file.
        old.setVersion(version);
        old.close();
        return ReputationDatabaseHelper.getInstance(context);
    }

    @Test
    public void version1And2DatabasesOpenAsVersion3WithTheirRowsInLowercaseHex() throws Exception {
        for (int version = 1; version <= 2; version++) {
            ReputationDatabaseHelper database = openOld(version);
            // Looked up by the raw bytes; the entry reports its hashes as lowercase hex strings.
            FileHashEntry hash = database.findFileHash(SF);
            assertEquals("ab01", hash.getSfSha2());
            assertEquals("cd02", hash.getFullFileSha2());
            CacheEntry cached = database.findReputation("cd02");
            assertEquals("cd02", cached.getFullFileSha2());
            assertEquals(2, cached.getFormatVersion());
            assertArrayEquals(new byte[]{9}, cached.getReputation());
            if (version == 2) {
                assertEquals("com.example.old", hash.getPackageName());
                assertEquals("ef03", hash.getSignerKeySha2());
                // The lookup given uppercase EF03 still finds the row that is now stored as ef03.
                assertEquals(Arrays.asList("cd02"), database.findFileHashesByPackageAndSigner("com.example.old", "EF03"));
            }
            // Reopened to read the stored version, which the upgrade set to 3.
            SQLiteDatabase upgraded = database.openDatabase();
            assertEquals(3, upgraded.getVersion());
            // Closed so that the next iteration can delete and rewrite the file.
            database.closeDatabase();
        }
    }
}
