/*
 * A logging contract with a settable tag, an on/off switch, and messages at info, error, warn,
 * debug and verbose levels, some taking a Throwable.
 */
package com.lanretro.starmobile.beryllium.signature;

public interface Logger {

    void setTag(String tag);

    String getTag();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void info(String msg);

    void error(String msg, Throwable throwable);

    void error(String msg);

    void warn(String msg, Throwable throwable);

    void debug(String msg, Throwable throwable);

    void warn(String msg);

    void verbose(String msg);

    void debug(String msg);

}
