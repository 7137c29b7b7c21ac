package com.cyrarex.framework.util;

import java.nio.ByteBuffer;

public class ByteUtils {

    private static final ByteBuffer buffer = ByteBuffer.allocate(64);

    /**
     * Returns the shared 64-byte array with the value big-endian in bytes 0 to 7; the next call
     * overwrites it.
     */
    public synchronized static byte[] longToBytes(long x) {
        buffer.putLong(0, x);
        return buffer.array();
    }

    public synchronized static long bytesToLong(byte[] bytes) {
        // Input longer than 64 bytes overflows the buffer. Fewer than 8 bytes cannot be read as a
        // long.
        buffer.clear();
        buffer.put(bytes, 0, bytes.length);
        buffer.flip();
        return buffer.getLong();
    }
}
