package com.cyrarex.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void aLongGoesToBigEndianBytesAndBack() {
        byte[] bytes = Arrays.copyOf(ByteUtils.longToBytes(0x0102030405060708L), 8);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        assertEquals(0x0102030405060708L, ByteUtils.bytesToLong(bytes));
        assertEquals(-5L, ByteUtils.bytesToLong(Arrays.copyOf(ByteUtils.longToBytes(-5L), 8)));
    }
}
