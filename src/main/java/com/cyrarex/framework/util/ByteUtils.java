/*
 * Converts between long values and big-endian 8-byte arrays through one shared 64-byte buffer,
 * which is why both methods synchronize.
 */
package com.cyrarex.framework.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {

    private static final ByteBuffer buffer = ByteBuffer.allocate(64);

    /**
     * Returns a new 8-byte array with the value big-endian.
     */
    public synchronized static byte[] longToBytes(long x) {
        buffer.putLong(0, x);
        return Arrays.copyOf(buffer.array(), 8);
    }

    public synchronized static long bytesToLong(byte[] bytes) {
        buffer.clear();
        // Reads the first 8 bytes put; fewer than 8 or more than 64 throw.
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getLong();
    }
}
