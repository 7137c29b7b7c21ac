package com.cyrarex.framework.network;

import com.cyrarex.framework.util.NetworkUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Set of IP ranges, each stored as numeric start and end values. A lookup checks the overall
 * bounds first, then the ranges that start at or below the address.
 */
public class IPRange {
    // min,max to improve performance
    long minIPValue = -1;
    long maxIPValue = -1;
    // store all range
    TreeMap<Long, Long> rangeMap = new TreeMap<Long, Long>();

    /**
     * append range to map
     *
     * @return true if range is valid, false otherwise
     */
    public boolean addRange(String ipRange) {
        try {
            long[] range = NetworkUtils.ipRangeToRangeNumber(ipRange);
            // Ranges with a zero or negative bound are rejected. Any exception thrown while
            // parsing also returns false instead of propagating.
            if (range[0] <= 0 || range[1] <= 0) {
                return false;
            }
            if (minIPValue < 0 || minIPValue > range[0])
                minIPValue = range[0];
            if (maxIPValue < range[1])
                maxIPValue = range[1];
            // A new range is not merged with ranges it overlaps or touches; it is only stored
            // under its own start, where the longer of two ranges with that start is kept.
            if (rangeMap.getOrDefault(range[0], -1L) < range[1])
                rangeMap.put(range[0], range[1]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * append range to map
     *
     * @return true if range is valid, false otherwise
     */
    public boolean addRange(String ipFrom, String ipTo) {
        try {
            long from = NetworkUtils.ipToLong(ipFrom);

            // The start must be above 1 and the end above 0. A start greater than the end is
            // rejected, while equal values give a single-address range.
            if (from <= 1)
                return false;
            long to = NetworkUtils.ipToLong(ipTo);
            if (to <= 0 || from > to)
                return false;

            if (minIPValue < 0 || minIPValue > from)
                minIPValue = from;
            if (maxIPValue < to)
                maxIPValue = to;

            if (rangeMap.getOrDefault(from, -1L) < to)
                rangeMap.put(from, to);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * is an ip string in an range of any added one
     */
    public boolean contains(String ip) {
        long val = NetworkUtils.ipToLong(ip);
        // A value outside the recorded overall bounds is rejected before the map is searched.
        if (!(val >= minIPValue && val <= maxIPValue))
            return false;
        // A value equal to either recorded bound counts as contained without a map lookup.
        if (val == minIPValue || val == maxIPValue)
            return true;
        // Every range that starts at or below val is checked, so with 10..100 and 20..30 a val of 50
        // is found in 10..100, while with 10..20 and 30..40 a val of 25 is not contained.
        for (Map.Entry<Long, Long> entry : rangeMap.headMap(val, true).entrySet())
            if (entry.getValue() >= val)
                return true;
        return false;
    }
}
