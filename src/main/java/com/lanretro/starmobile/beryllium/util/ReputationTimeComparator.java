/*
 * Orders FileReputationImpl objects by ascending cookie, mapping the long difference to -1, 0 or
 * 1; cookies 2 and 9 give -7, hence -1.
 */
package com.lanretro.starmobile.beryllium.util;

import com.lanretro.starmobile.beryllium.FileReputationImpl;

import java.util.Comparator;

final class ReputationTimeComparator implements Comparator<Object> {
    @Override
    public final int compare(Object o1, Object o2) {
        long diff = ((FileReputationImpl) o1).getCookie()
                - ((FileReputationImpl) o2).getCookie();

        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
}
