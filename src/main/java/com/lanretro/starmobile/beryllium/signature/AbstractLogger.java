/*
 * Sends every Logger message to android.util.Log at the matching level, using the tag and enabled
 * flag that a subclass supplies through getTag and isEnabled. Each method is final, so subclasses
 * decide only the tag and whether anything is written. When isEnabled is false, nothing reaches
 * Log.
 */
package com.lanretro.starmobile.beryllium.signature;

import android.util.Log;

public abstract class AbstractLogger implements Logger {

    @Override
    public final void error(String msg, Throwable throwable) {
        // getTag is called before the enabled check here and in every method except info, which
        // reads the tag only once logging is on.
        final String tag = getTag();
        if (isEnabled()) {
            Log.e(tag, msg, throwable);
        }
    }

    @Override
    public final void info(String msg) {
        if (isEnabled()) {
            Log.i(getTag(), msg);
        }
    }

    @Override
    public final void warn(String msg, Throwable throwable) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.w(tag, msg, throwable);
        }
    }

    @Override
    public final void error(String msg) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.e(tag, msg);
        }
    }

    @Override
    public final void debug(String msg, Throwable throwable) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.d(tag, msg, throwable);
        }
    }

    @Override
    public final void warn(String msg) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.w(tag, msg);
        }
    }

    @Override
    public final void verbose(String msg) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.v(tag, msg);
        }
    }

    @Override
    public final void debug(String msg) {
        final String tag = getTag();
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }

}
