/*
 * Orders FileInfoImpl objects by ascending cookie, reducing the long difference to -1, 0 or 1;
 * cookies 7 and 3 give 4, hence 1.
 */
package com.lanretro.starmobile.beryllium.util;

import com.lanretro.starmobile.beryllium.FileInfoImpl;

import java.util.Comparator;

final class FileInfoTimeComparator implements Comparator<Object> {
    @Override
    public final int compare(Object o1, Object o2) {
        long diff = ((FileInfoImpl) o1).getCookie()
                - ((FileInfoImpl) o2).getCookie();

        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
}
