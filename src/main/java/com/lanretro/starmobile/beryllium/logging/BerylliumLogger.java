/*
 * Supplies the single logger for the beryllium code, with its tag fixed to "beryllium". Debug
 * output is switched on at construction when a debug.beryllium property reads true. setEnabled
 * keeps the local flag and the shared StarLogger in step, and setTag is ignored, so the tag never
 * changes.
 */
package com.lanretro.starmobile.beryllium.logging;

import android.util.Log;

import com.lanretro.starmobile.beryllium.signature.AbstractLogger;
import com.lanretro.starmobile.beryllium.signature.Logger;
import com.lanretro.starmobile.beryllium.signature.StarLogger;

import java.lang.reflect.Method;

public final class BerylliumLogger extends AbstractLogger {
    private static Logger logger = null;
    private boolean debugEnabled = false;

    private BerylliumLogger() {
        StarLogger.getInstance().setTag("beryllium");

        // check debug system properties for debug mode
        boolean debugProperty = Boolean.parseBoolean(
                System.getProperty("debug.beryllium", "false"));
        // The JVM system property is checked first, and the Android property is read through
        // reflection only when that one is not "true".
        if (debugProperty || isDebugFlagSet()) {
            setEnabled(true);
        }
    }

    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = new BerylliumLogger();
        }

        return logger;
    }

    /**
     * Any reflective failure is logged at info level and gives false, as does any value other than
     * "true", ignoring case.
     */
    private static boolean isDebugFlagSet() {
        boolean isDebugFlagSet = false;
        try {
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            final Method get = systemPropertiesClass.getDeclaredMethod("get", new Class[] {
                String.class
            });

            isDebugFlagSet = Boolean.valueOf((String) get.invoke(null,
                    "debug.beryllium"));
        } catch (Exception e) {
            Log.i("beryllium", "get debug flag: " + e.toString());
        }

        return isDebugFlagSet;
    }

    @Override
    public void setTag(String tag) {
        // DO NOTHING
    }

    @Override
    public void setEnabled(boolean enable) {
        debugEnabled = enable;
        StarLogger.getInstance().setEnabled(enable);
    }

    @Override
    public boolean isEnabled() {
        return debugEnabled;
    }

    @Override
    public String getTag() {
        return "beryllium";
    }
}
