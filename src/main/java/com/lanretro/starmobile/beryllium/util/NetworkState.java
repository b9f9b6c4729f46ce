package com.lanretro.starmobile.beryllium.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.lang.reflect.Method;

public final class NetworkState {
    private NetworkState() {
    }

    /**
     * True unless the wifi_on secure setting exists and is not 1.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean wifiEnabled = true;
        ContentResolver contentResolver = context.getContentResolver();

        // Find out if the WIFI check box setting is enabled by the user
        try {
            int wifi = Settings.Secure
                    .getInt(contentResolver, "wifi_on");

            if (wifi != 1) {
                wifiEnabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            // a missing setting counts as enabled
        }

        return wifiEnabled;
    }

    /**
     *  Reads the hidden getMobileDataEnabled through reflection; true if that fails.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the result stays false.
        if (cm != null) {
            try {
                // getDeclaredMethod sees only methods declared on the runtime class itself; any
                // lookup or invoke failure reports enabled.
                Method m = cm.getClass().getDeclaredMethod("getMobileDataEnabled");
                if (m != null) {
                    mobileDataEnabled = (Boolean) m.invoke(cm);
                }
            } catch (Exception e) {
                mobileDataEnabled = true;
            }
        }
        return mobileDataEnabled;
    }
}
