/*
 * Hands out process-wide numeric cookies from a static counter and records which are still active
 * in a static set guarded by a read-write lock. Many threads can check a cookie at once, while
 * acquiring and releasing take the write lock.
 */
package com.lanretro.starmobile.beryllium;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CookieRegistry {
    private static Set activeCookies = new HashSet();
    private static ReadWriteLock lock = new ReentrantReadWriteLock();
    private static Lock readLock = lock.readLock();
    private static Lock writeLock = lock.writeLock();
    private static long nextCookie = 0;

    /**
     * Cookies start at 0 and go up by one per call. synchronized makes the counter increment
     * atomic, which the write lock does not cover because the increment happens before that lock
     * is taken.
     */
    public static synchronized long acquireCookie() {
        long currCookie = nextCookie++;
        try {
            writeLock.lock();
            activeCookies.add(currCookie);
        } finally {
            writeLock.unlock();
        }
        return currCookie;
    }

    /**
     * Releasing a cookie that was never acquired, or is already released, leaves the set
     * unchanged.
     */
    public static void releaseCookie(long cookie) {
        try {
            writeLock.lock();
            activeCookies.remove(cookie);
        } finally {
            writeLock.unlock();
        }
    }

    public static boolean isCookieActive(long cookie) {
        try {
            readLock.lock();
            return activeCookies.contains(cookie);
        } finally {
            readLock.unlock();
        }
    }
}
