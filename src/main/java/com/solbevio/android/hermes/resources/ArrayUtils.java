/*
 * Small helpers for reading numbers from byte arrays and testing lists.
 */
package com.solbevio.android.hermes.resources;

import java.util.List;

public class ArrayUtils {

    /**
     * Big-endian over at most three bytes, each added as signed: {0x01, 0x02} gives 258, {0x01,
     * 0xFF} gives 255; an empty array or one longer than three bytes gives 0.
     */
    public static int bytes2Int(byte[] source) {
        int result = 0;

        if (source.length > 3) {
            return 0;
        }

        if (source.length > 0) {
            result += source[0];
        }

        if (source.length > 1) {
            result *= 0x100;
            result += source[1];
        }

        if (source.length > 2) {
            result *= 0x100;
            result += source[2];
        }

        return result;
    }

    public static boolean isEmpty(List list) {
        return list == null || list.size() == 0;
    }
}
