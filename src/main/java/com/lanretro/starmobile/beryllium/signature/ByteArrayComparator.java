/*
 * Orders byte arrays lexicographically by signed byte value, so 0x80 (-128) sorts before 0x7F. The
 * signature code uses it to put key hashes in a fixed order.
 */
package com.lanretro.starmobile.beryllium.signature;

import java.io.Serializable;
import java.util.Comparator;

public final class ByteArrayComparator implements Serializable, Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        final byte[] b1 = (byte[]) o1;
        final byte[] b2 = (byte[]) o2;
        for (int i = 0; i < b1.length && i < b2.length; i++) {
            if (b1[i] < b2[i]) {
                return -1;
            }
            if (b1[i] > b2[i]) {
                return 1;
            }
        }
        // When the arrays are equal up to the shorter length, {1,2} comes before {1,2,0}.
        if (b1.length < b2.length) {
            return -1;
        } else if (b1.length > b2.length) {
            return 1;
        }
        return 0;
    }

}
