/*
 * Holds the query client's process-wide settings behind one read/write lock: server address,
 * server mode, enabled flag, auth token, format version and a per-install client id. getInstance
 * creates the single instance with defaults, and two of them are restored from PreferenceStore.
 * Callers read or change most values through getSetting and setSetting by integer key, while the
 * query limit, the SHA-2 flag and the token use their own methods that also persist. The client id
 * is built on the first getClientId call, then persisted and reused across restarts, and setting
 * key 5 is forwarded to RepuFormatVersions.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.util.PreferenceStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ClientSettings {

    private static ClientSettings instance;

    private Context context = null;
    private byte[] clientId;
    private String serverUrl;
    private long queryLimit;
    private boolean enabled;
    private byte[] authToken;
    private String catToken;
    private int repuVersion;
    private int serverMode;
    private boolean serverSupportsSha2;
    /**
     * Value for setting key 2; kept apart from clientId, which getClientId derives and caches.
     */
    private byte[] clientIdSetting;

    /**
     * Plain reads share the read lock; setters and getClientId take the write lock because they
     * change fields or write preferences.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    private ClientSettings(Context context) {
        this.context = context;
        // default settings
        enabled = true;
        serverUrl = "https://query.example";
        serverMode = 1;
        // This preference key must match, spelling included, the one written by
        // setServerSupportsSha2, or the stored flag is never read back.
        serverSupportsSha2 = PreferenceStore.getInstance(this.context).getBoolean("severSupportSignerKeySha2");
        // Falls back to 1000000 when setQueryLimit has never stored a limit.
        queryLimit = PreferenceStore.getInstance(this.context).getLong("queryLimitNum", 1000000L);
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized ClientSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ClientSettings(context);
        }
        return instance;
    }

    /**
     * Keys map 1 to server URL, 2 to clientIdSetting, 3 to enabled, 4 to auth token bytes, 5 to
     * format version and 6 to server mode; any other key logs a warning and returns null.
     * Primitive values come back boxed, and byte arrays are returned as the stored references.
     */
    public final Object getSetting(int settingKey) {
        Object value = null;
        try {
            readLock.lock();
            switch (settingKey) {
                case 1:
                    value = serverUrl;
                    break;
                case 2:
                    value = clientIdSetting;
                    break;
                case 3:
                    value = enabled;
                    break;
                case 4:
                    value = authToken;
                    break;
                case 5:
                    value = repuVersion;
                    break;
                case 6:
                    value = serverMode;
                    break;
                default:
                    BerylliumLogger.getLogger().warn("unsupported setting, key is " + settingKey);
            }
        } finally {
            readLock.unlock();
        }
        return value;
    }

    /**
     * Uses the same key numbers as getSetting. A value of the wrong type is turned into an
     * IllegalArgumentException by the ClassCastException handler, while a null for keys 3, 5 or 6
     * fails on unboxing with a NullPointerException that is not converted. Unknown keys only log a
     * warning.
     */
    public final void setSetting(int settingKey, Object settingValue) {
        try {
            writeLock.lock();
            switch (settingKey) {
                case 1:
                    serverUrl = (String) settingValue;
                    break;
                case 2:
                    clientIdSetting = (byte[]) settingValue;
                    break;
                case 3:
                    enabled = (Boolean) settingValue;
                    break;
                case 4:
                    byte[] catBytes = (byte[]) settingValue;
                    // Only null, which clears the token, or exactly 64 bytes is accepted; 64 bytes
                    // hex-encode to the 128 characters checked below.
                    if (catBytes == null || catBytes.length == 64) {
                        authToken = catBytes;
                        if (authToken == null) {
                            PreferenceStore.getInstance(this.context).remove("CAT");
                            catToken = null;
                            BerylliumLogger.getLogger().debug("clear the client authentication token");
                        } else if (getCatToken() == null || getCatToken().length() != 128) {
                            String tokenHex = DigestUtils.toHex(catBytes);
                            PreferenceStore.getInstance(this.context).putValue("CAT", tokenHex);
                        } else {
                            BerylliumLogger.getLogger().warn("previous CAT still valid, will not use this new one for query");
                        }
                    } else {
                        throw new IllegalArgumentException("Illegal client authentication token, length is  "
                                + catBytes.length + ", hex bytes are: " + DigestUtils.toHex(catBytes));
                    }
                    break;
                case 5:
                    repuVersion = (Integer) settingValue;
                    // Called first so RepuFormatVersions loads its persisted versions and holds a
                    // context before the fixed version is set.
                    RepuFormatVersions.getInstance(this.context);
                    RepuFormatVersions.setFixedVersion(Integer.valueOf(repuVersion));
                    break;
                case 6:
                    serverMode = (Integer) settingValue;
                    break;
                default:
                    BerylliumLogger.getLogger().warn("unsupported setting, key is " + settingKey
                            + ", value is " + settingValue);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid setting value, key is " + settingKey
                    + ", value is " + settingValue + ", " +
                    e.toString());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Persists the limit so the constructor restores it on the next start.
     */
    public final void setQueryLimit(long queryLimitNew) {
        try {
            writeLock.lock();
            this.queryLimit = queryLimitNew;
            PreferenceStore.getInstance(this.context).putValue("queryLimitNum", Long.valueOf(queryLimitNew));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A null argument leaves both the field and the stored value unchanged.
     */
    public final void setServerSupportsSha2(Boolean serverSupportsSignerSha2) {
        try {
            writeLock.lock();
            if (serverSupportsSignerSha2 != null) {
                serverSupportsSha2 = serverSupportsSignerSha2;
                PreferenceStore.getInstance(this.context).putValue("severSupportSignerKeySha2",
                        serverSupportsSignerSha2);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes the write lock because a miss fills the clientId cache and may write preferences. The
     * order is cached bytes, then the stored hex under BERYLLIUM_GUID, then a newly generated id
     * that is stored before decoding; a null or empty decoded id raises BerylliumException with
     * code 4.
     */
    public final byte[] getClientId() {
        try {
            writeLock.lock();
            if (clientId != null) {
                return clientId;
            }
            String hexId = PreferenceStore.getInstance(context).getString("BERYLLIUM_GUID");
            if (hexId == null) {
                hexId = generateClientId(context);
                PreferenceStore.getInstance(context).putValue("BERYLLIUM_GUID", hexId);
                BerylliumLogger.getLogger().debug("Generated and stored client id hex as: " + hexId);
            } else {
                BerylliumLogger.getLogger().debug("Load stored client id hex as: " + hexId);
            }
            if (hexId != null) {
                clientId = DigestUtils.hexToBytes(hexId);
            }
            if (clientId == null || clientId.length == 0) {
                throw new BerylliumException("No valid client id found", 4);
            }
            return clientId;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Loads the stored CAT hex into catToken on the first call and returns the cached string
     * afterwards, until setSetting clears it with a null token.
     */
    public final String getCatToken() {
        try {
            readLock.lock();
            if (catToken == null) {
                catToken = PreferenceStore.getInstance(context).getString("CAT");
            }
            return catToken;
        } finally {
            readLock.unlock();
        }
    }

    public final boolean isServerSupportsSha2() {
        try {
            readLock.lock();
            return serverSupportsSha2;
        } finally {
            readLock.unlock();
        }
    }

    public final long getQueryLimit() {
        try {
            readLock.lock();
            return queryLimit;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Drops '-', ':', ';' and space characters and keeps everything else in order, e.g. "ab-cd:ef"
     * becomes "abcdef".
     */
    private static String removeSeparators(String clientId) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < clientId.length(); i++) {
            char currentChar = clientId.charAt(i);
            if (currentChar == '-' || currentChar == ':' || currentChar == ';' || currentChar == ' ') {
                continue;
            } else {
                stringBuilder.append(currentChar);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * With a readable device id, the result is the 40-hex-character SHA-1 of that id followed by a
     * random UUID, which gives 72 hex characters (36 bytes once decoded) after separator removal.
     * Without a device id it is the UUID alone, 32 hex characters.
     */
    private static String generateClientId(Context context) {
        String clientId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
                String id = telephonyManager.getDeviceId();
                MessageDigest mdEnc = MessageDigest.getInstance("SHA1");
                mdEnc.update(id.getBytes());
                clientId = DigestUtils.toHex(mdEnc.digest());
                clientId = clientId + UUID.randomUUID();
            } else {
                clientId = UUID.randomUUID().toString();
            }
            clientId = removeSeparators(clientId);
        } catch (NoSuchAlgorithmException e) {
            // It's unlikely to catch NoSuchAlgorithmException exception
            BerylliumLogger.getLogger().error("failed to generate client id: " + e.getMessage());
        }
        // If SHA-1 is unavailable, the error is logged and the initial empty string is returned,
        // and getClientId stores that.
        return clientId;
    }
}
