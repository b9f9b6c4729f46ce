/*
 * A process-wide Logger singleton built on AbstractLogger. It is created lazily with the tag
 * "STARMOBILE" and logging turned off, so nothing is written until setEnabled(true) is called.
 */
package com.lanretro.starmobile.beryllium.signature;

public final class StarLogger extends AbstractLogger {

    private static Logger instance;

    private String tag;

    private boolean enabled;

    private StarLogger() {
        tag = "STARMOBILE";
        enabled = false;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new StarLogger();
        }
        return instance;
    }

    @Override
    public final void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getTag() {
        return tag;
    }

}
