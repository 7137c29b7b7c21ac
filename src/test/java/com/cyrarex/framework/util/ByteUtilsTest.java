/*
 * Checks that ByteUtils turns a long into 8 big-endian bytes and back, and that each call returns
 * an array of its own.
 */
package com.cyrarex.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void aLongGoesToBigEndianBytesAndBack() {
        byte[] bytes = ByteUtils.longToBytes(0x0102030405060708L);
        // -5 checks that the sign survives the round trip.
        assertEquals(-5L, ByteUtils.bytesToLong(ByteUtils.longToBytes(-5L)));
        // the first result is its own 8 bytes, not changed by the later call
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        assertEquals(0x0102030405060708L, ByteUtils.bytesToLong(bytes));
    }
}
