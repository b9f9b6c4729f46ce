/*
 * Holds three reputation format versions in static fields and decides whether a given version can
 * be used. getInstance must run before the setters that persist, because they write through the
 * context it stores. It loads the live-update and latest-queried versions from preferences once,
 * while the fixed version lives only in memory.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.content.Context;

import com.lanretro.starmobile.beryllium.util.PreferenceStore;

public final class RepuFormatVersions {
    private static Integer fixedVersion = 0;
    private static Integer liveUpdateVersion = 0;
    private static Integer latestQueriedVersion = 0;

    private static RepuFormatVersions instance = null;
    private static Context context = null;

    private RepuFormatVersions() {
    }

    public static synchronized RepuFormatVersions getInstance(Context context) {
        if (instance == null) {
            instance = new RepuFormatVersions();
            liveUpdateVersion = PreferenceStore.getInstance(context).
                    getInt("RepuFormatVersionByLiveUpdate", 0);
            latestQueriedVersion = PreferenceStore.getInstance(context).
                    getInt("RepuFormatVersionLatestQueried", 0);
        }
        RepuFormatVersions.context = context;
        return instance;
    }

    public static void setFixedVersion(Integer version) {
        fixedVersion = version;
    }

    public static void setLiveUpdateVersion(Integer version) {
        if (version != null) {
            liveUpdateVersion = version;
            PreferenceStore.getInstance(context).putValue("RepuFormatVersionByLiveUpdate",
                    version);
        }
    }

    public static void setLatestQueriedVersion(Integer formatVersion) {
        if (formatVersion != null && formatVersion != latestQueriedVersion) {
            latestQueriedVersion = formatVersion;
            PreferenceStore.getInstance(context).putValue("RepuFormatVersionLatestQueried",
                    latestQueriedVersion);
        }
    }

    /**
     * A version passes if it is at least the fixed version, or at least both other versions: with
     * fixed 6, live 5 and latest 4, version 5 passes and 4 fails. With all three at 0, any
     * non-negative version passes; a null argument fails on unboxing.
     */
    public static boolean isVersionSupported(Integer version) {
        return version >= fixedVersion
                || (version >= liveUpdateVersion && version >= latestQueriedVersion);
    }
}
