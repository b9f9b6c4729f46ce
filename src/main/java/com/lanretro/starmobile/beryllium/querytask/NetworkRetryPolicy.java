/*
 * Keeps one process-wide failure counter and an allow flag, both guarded by the class monitor.
 * Each failed query passes its exception to shouldRetry, which counts it and either judges whether
 * it is retryable or, from the third consecutive failure on, turns querying off. isQueryAllowed
 * reports the flag, and resetFailureCount or allowNextQuery turn it back on. isNetworkAvailable is
 * a separate connectivity check.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.util.NetworkState;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/* decides whether a failed query is retried, and stops querying after repeated failures */
public final class NetworkRetryPolicy {
    private static int consecutiveFailures = 0;
    private static boolean allowQuery = true;

    private NetworkRetryPolicy() {
    }

    public static synchronized boolean isQueryAllowed() {
        return allowQuery;
    }

    /**
     * Counting comes first and happens under the lock, so every call counts even when the
     * exception would not be retried: failures 1 and 2 are classified, and the third returns false
     * and clears allowQuery. Classification runs outside the lock: timeouts, unlisted exceptions
     * and socket errors other than "Permission denied" retry, while unknown hosts and malformed
     * URLs do not.
     */
    public static boolean shouldRetry(Exception e) {
        boolean retry = false;
        synchronized (NetworkRetryPolicy.class) {
            consecutiveFailures++;
            BerylliumLogger.getLogger().debug("Failed " + consecutiveFailures + " times in a row");
            if (consecutiveFailures >= 3) {
                allowQuery = false;
                BerylliumLogger.getLogger().
                        warn("Will not retry and shortcut all pending query as continuously failed too many times");
                return false;
            }
        }
        if (e instanceof SocketException) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Permission denied")) {
                BerylliumLogger.getLogger().warn("Will not retry as Permission denied");
                return false;
            }
            retry = true;
        } else if (e instanceof UnknownHostException) {
            BerylliumLogger.getLogger().warn("Will not retry as unknown host");
        } else if (e instanceof MalformedURLException) {
            BerylliumLogger.getLogger().warn("Will not retry as unknown host");
        } else if (e instanceof SocketTimeoutException) {
            BerylliumLogger.getLogger().debug("Will retry as socket time out");
            retry = true;
        } else {
            retry = true;
        }
        return retry;
    }

    public static synchronized void resetFailureCount() {
        BerylliumLogger.getLogger().debug("Reset consecutive failure count");
        allowQuery = true;
        consecutiveFailures = 0;
    }

    /**
     * Leaves the counter as it is, so after three failures the next failure raises it to 4 and
     * turns querying off again at once.
     */
    public static synchronized void allowNextQuery() {
        BerylliumLogger.getLogger().debug("Allow next query regardless of consecutive failure count");
        allowQuery = true;
    }

    /**
     * A missing active network counts as unavailable; without permission to read connectivity, it
     * falls back to whether mobile data or Wi-Fi is switched on.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (SecurityException e) {
            // no permission to read the network state, fall back to the enabled radios
        }
        return NetworkState.isMobileDataEnabled(context) || NetworkState.isWifiEnabled(context);
    }

}
