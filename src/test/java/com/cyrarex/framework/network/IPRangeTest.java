/*
 * Checks with JUnit that IPRange accepts CIDR blocks and start-end pairs. Each range holds both
 * its ends and nothing past them, and refused input adds no range.
 */
package com.cyrarex.framework.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPRangeTest {

    @Test
    public void rangesContainTheirEdgesAndNothingOutside() {
        IPRange range = new IPRange();
        assertTrue(range.addRange("10.1.2.0/24"));
        assertTrue(range.addRange("192.168.100.1", "192.168.100.20"));
        assertTrue(range.contains("10.1.2.0"));
        assertTrue(range.contains("10.1.2.255"));
        assertFalse(range.contains("10.1.3.0"));
        assertTrue(range.contains("192.168.100.1"));
        assertTrue(range.contains("192.168.100.20"));
        assertFalse(range.contains("192.168.100.21"));
        // between the two ranges
        assertFalse(range.contains("11.0.0.1"));
        // Text that is not an address gives false rather than an exception.
        assertFalse(range.contains("not an ip"));
    }

    @Test
    public void aWideRangeStaysFoundPastANarrowerOneInsideIt() {
        IPRange range = new IPRange();
        assertTrue(range.addRange("10.0.0.0/8"));
        assertTrue(range.addRange("10.1.0.0", "10.1.0.255"));
        assertTrue(range.contains("10.2.0.0"));
    }

    @Test
    public void malformedRangesAreRefused() {
        IPRange range = new IPRange();
        assertFalse(range.addRange("10.1.2.0"));
        assertFalse(range.addRange("10.1.2.0/40"));
        assertFalse(range.addRange("10.0.0.9", "10.0.0.1"));
        assertFalse(range.addRange("nothing", "10.0.0.1"));
        assertFalse(range.contains("10.0.0.5"));
    }
}
