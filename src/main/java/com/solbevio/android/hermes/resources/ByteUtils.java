/*
 * Converts a signed byte to its unsigned value, e.g. -16 gives 240.
 */
package com.solbevio.android.hermes.resources;

public class ByteUtils {
    public static int removeTwosComplement(byte num) {
        if (num < 0) {
            return num + 256;
        } else {
            return num;
        }
    }
}
