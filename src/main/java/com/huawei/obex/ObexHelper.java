/*
 * Converts an OBEX Connection Id between the 4-byte big-endian form that HeaderSet carries and the
 * long that ClientSession keeps.
 */
package com.huawei.obex;

public final class ObexHelper {
    private ObexHelper() {
    }

    /** A Connection Id of up to 4 bytes, big-endian, as a long. */
    public static long convertToLong(byte[] b) {
        long value = 0;
        for (byte part : b) {
            // For example, 0,0,0,7 gives 7; 4 bytes of 0xFF give 4294967295, which is never
            // negative.
            value = (value << 8) | (part & 0xFF);
        }
        return value;
    }

    /** A Connection Id as the 4 big-endian bytes that it has on the wire. */
    public static byte[] convertToByteArray(long l) {
        return new byte[] {(byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8), (byte) l};
    }
}
