/*
 * Owns the single on-disk database, at schema version 3, holding the FileHash, FileReputation and
 * SchemaFormat tables, and is the entry point callers use for it. Its public data methods delegate
 * to FileHashDao and FileReputationDao, which call back into openDatabase and closeDatabase around
 * each operation. Those two methods keep a lock-guarded open count so overlapping users share one
 * connection that closes only when the last of them is done. The SQLiteOpenHelper callbacks create
 * the tables, rebuild them empty on downgrade, and on upgrade move old rows into new tables while
 * turning binary hashes into lowercase hex text.
 */
package com.lanretro.starmobile.beryllium.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.database.model.FileHashEntry;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ReputationDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Process-wide instance, created by the first getInstance call that passes a non-null context.
     */
    private static ReputationDatabaseHelper instance = null;
    // Stateful data fields that are updated are guarded by the lock.
    private int openCount = 0;
    /**
     * Shared connection, set when openCount goes from 0 to 1 and cleared when it returns to 0.
     */
    private SQLiteDatabase database = null;
    /**
     * Guards openCount and database across threads; separate from the class monitor that
     * getInstance synchronizes on.
     */
    private final Lock lock = new ReentrantLock();

    private ReputationDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares version 3 with the stored version to choose onCreate,
        // onUpgrade or onDowngrade.
        super(context, "Beryllium.db", null, 3);
    }

    public static synchronized ReputationDatabaseHelper getInstance(Context context) {
        // A null context never creates an instance; it returns the existing one, or null if none
        // exists yet.
        if (context != null) {
            if (instance == null) {
                // The application context is kept when available, otherwise the given context is
                // used as-is.
                if (context.getApplicationContext() != null) {
                    instance = new ReputationDatabaseHelper(context.getApplicationContext());
                } else {
                    instance = new ReputationDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    public final long insertFileHash(FileHashEntry fileHashEntry) {
        return FileHashDao.insertFileHash(this, fileHashEntry);
    }

    public final FileHashEntry findFileHash(byte[] sfSha2) {
        return FileHashDao.findFileHash(this, sfSha2);
    }

    public final List findFileHashesBySignerKey(String signerKeySha2) {
        return FileHashDao.findFileHashesBySignerKey(this, signerKeySha2);
    }

    public final List findFileHashesByPackageAndSigner(String packageName, String signerKeySha2) {
        return FileHashDao.findFileHashesByPackageAndSigner(this,packageName,signerKeySha2);
    }

    public final int updateFileHash(FileHashEntry fileHashEntry) {
        return FileHashDao.updateFileHash(this, fileHashEntry);
    }

    public final int deleteFileHash(FileHashEntry fileHashEntry) {
        return FileHashDao.deleteFileHash(this, fileHashEntry);
    }

    public final long insertReputation(CacheEntry cacheEntry) {
        return FileReputationDao.insertReputation(this, cacheEntry);
    }

    public final CacheEntry findReputation(String sha2) {
        return FileReputationDao.findReputation(this, sha2);
    }

    public final int deleteReputation(CacheEntry cacheEntry) {
        return FileReputationDao.deleteReputation(this, cacheEntry);
    }

    public final int deleteReputations(List rowKeys) {
        return FileReputationDao.deleteReputations(this, rowKeys);
    }

    public final long countReputations() {
        return FileReputationDao.countReputations(this);
    }

    public final int clearReputations() {
        return FileReputationDao.clearReputations(this);
    }

    /**
     * Used by both DAOs in their finally blocks; accepts null so callers need not know whether the
     * query ran, and logs instead of throwing when close fails.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (SQLException e) {
                BerylliumLogger.getLogger().error("Cursor close failed.", e);
            }
        }
    }

    /**
     * Copies every reputation row from the given table, turning the binary hash into lowercase hex
     * text (the bytes AB 01 become "ab01"); the other three columns are copied unchanged.
     */
    private static void copyFileReputationRows(SQLiteDatabase database, String table) {
        database.execSQL("INSERT INTO " + "FileReputation" + "(fullFileSha2, expiration, "
                + "formatVersion, reputation) "
                + " SELECT lower(hex(" + "fullFileSha2" + ")), expiration, " + "formatVersion"
                + ", reputation FROM " + table);
    }

    private static void copySchemaFormatRows(SQLiteDatabase database, String table) {
        database.execSQL("INSERT INTO " + "SchemaFormat" + "(" + "schemaFormat" + ")"
                + " SELECT " + "schemaFormat" + " FROM " + table);
    }

    /**
     * Returns a handle to the Beryllium database.
     *
     * @return a handle to the Beryllium database, or null if an error occurred while opening the
     * database
     */
    public final SQLiteDatabase openDatabase() {

        // If getWritableDatabase throws, the count is not raised and null is returned, which is
        // why callers that receive null skip closeDatabase.
        try {
            lock.lock();
            // Only the first of overlapping users opens the connection and later ones reuse it:
            // two users in turn move the count from 0 to 1 (open), then from 1 to 2 (reuse).
            if (openCount == 0) {
                database = getWritableDatabase();
            }
            openCount++;
            return database;
        } catch (SQLException e) {
            BerylliumLogger.getLogger().error("Beryllium database open failed.", e);
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the database.
     * <p>
     * This method should be called when database access is no longer required.
     */
    public final void closeDatabase() {
        try {
            lock.lock();
            // Calls made while nothing is open are ignored, so the count never drops below zero.
            if (openCount > 0) {
                // Only the last user closes the connection: at a count of 2 one close leaves it
                // open at 1, and the next closes it and brings the count to 0.
                if (openCount == 1) {
                    database.close();
                    database = null;
                }
                openCount--;
            }
        } catch (SQLException e) {
            BerylliumLogger.getLogger().error("Beryllium database close failed.", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {

        // Each statement uses IF NOT EXISTS, so running onCreate over existing tables leaves them
        // and their rows alone.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "SchemaFormat" + " ("
                + "schemaFormat" + " INTEGER NOT NULL "
                + ");");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FileReputation"
                + " (" + "fullFileSha2" + " TEXT PRIMARY KEY NOT NULL COLLATE NOCASE"
                + ", " + "expiration" + " INT8 NOT NULL"
                + ", " + "formatVersion" + " INTEGER NOT NULL"
                + ","
                + "reputation" + " BLOB NOT NULL "
                + ");");

        // FileHashDao.findFileHash reads these columns by position, so their order matters; NOCASE
        // on the hash columns makes lookups ignore hex letter case.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + "FileHash"
                + " ("
                + "sfSha2" + " TEXT PRIMARY KEY NOT NULL COLLATE NOCASE"
                + ", " + "fullFileSha2" + " TEXT NOT NULL COLLATE NOCASE"
                + ", " + "packageName" + " TEXT"
                + ", " + "signerKeySha2" + " TEXT COLLATE NOCASE"
                + " );");
        BerylliumLogger.getLogger().debug("Created tables done");
    }

    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        BerylliumLogger.getLogger().debug(
                "Downgrading database from version " + oldVersion + " to version " + newVersion);
        BerylliumLogger.getLogger().debug("Drop and recreate all tables needed");
        // All tables are dropped and recreated empty, so every cached hash and reputation is lost
        // on a downgrade.
        database.execSQL("DROP TABLE IF EXISTS " + "FileHash");
        database.execSQL("DROP TABLE IF EXISTS " + "FileReputation");
        database.execSQL("DROP TABLE IF EXISTS " + "SchemaFormat");
        onCreate(database);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        BerylliumLogger.getLogger().debug(
                "Upgrading database from version " + oldVersion + " to " + newVersion);

        // An old version not below the new one is handled as a downgrade.
        if (oldVersion >= newVersion) {
            onDowngrade(database, oldVersion, newVersion);
            return;
        }

        BerylliumLogger.getLogger().debug("Upgrading logic rename legacy tables");
        // Old tables are renamed rather than dropped so their rows can still be read after
        // onCreate makes new tables under the original names.
        database.execSQL("ALTER TABLE " + "FileHash" + " RENAME TO " + "temp_table_FileHash");
        database.execSQL("ALTER TABLE " + "FileReputation" + " RENAME TO "
                + "temp_table_FileReputation");
        database.execSQL("ALTER TABLE " + "SchemaFormat" + " RENAME TO "
                + "temp_table_SchemaFormat");

        BerylliumLogger.getLogger().debug("Upgrading logic create new tables");
        onCreate(database);

        BerylliumLogger.getLogger().debug("Upgrading logic load legacy data into new tables");

        // With version 3 as the target, only old versions 1 and 2 copy data; any other old version
        // ends with empty tables once the renamed ones are dropped. Version 1 FileHash rows get
        // NULL package name and signer key, while version 2 keeps the package name and only
        // lowercases the signer key instead of hex-encoding it.
        if (oldVersion == 1) {
            // upgrade from schemaVersion 1
            //
            // New columns in FileHash table: packageName, signerKeySha2
            // Binary -> lowercase hex TEXT for all sha2 columns
            database.execSQL("INSERT INTO " + "FileHash" + "(sfSha2, fullFileSha2)"
                    + " SELECT " + "lower(hex(" + "sfSha2" + "))" + ", "
                    + "lower(hex(" + "fullFileSha2" + "))" + " FROM "
                    + "temp_table_FileHash");

            // Binary -> lowercase hex TEXT for all sha2 columns
            copyFileReputationRows(database, "temp_table_FileReputation");
            copySchemaFormatRows(database, "temp_table_SchemaFormat");

        } else if (oldVersion == 2) {
            // upgrade from schemaVersion 2

            // Binary -> lowercase hex TEXT for all sha2 columns
            database.execSQL("INSERT INTO " + "FileHash" + "(sfSha2, fullFileSha2, "
                    + "packageName, signerKeySha2) "
                    + " SELECT " + " lower(hex(" + "sfSha2" + "))" + ", "
                    + " lower(hex(" + "fullFileSha2" + "))" + ", "
                    + " packageName" + ", "
                    + " lower(signerKeySha2)" + "  FROM "
                    + "temp_table_FileHash");

            // Binary -> lowercase hex TEXT for all sha2 columns
            copyFileReputationRows(database, "temp_table_FileReputation");
            copySchemaFormatRows(database, "temp_table_SchemaFormat");
        }

        BerylliumLogger.getLogger().debug("Upgrading logic drop temp tables");
        // The renamed tables are dropped on every upgrade path, including one that copied nothing.
        database.execSQL("DROP TABLE IF EXISTS " + "temp_table_FileHash");
        database.execSQL("DROP TABLE IF EXISTS " + "temp_table_FileReputation");
        database.execSQL("DROP TABLE IF EXISTS " + "temp_table_SchemaFormat");
    }
}
