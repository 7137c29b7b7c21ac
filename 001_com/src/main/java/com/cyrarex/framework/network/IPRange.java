package com.cyrarex.framework.network;

import com.cyrarex.framework.util.NetworkUtils;

import java.util.Map;
import java.util.TreeMap;

public class IPRange {
	
	long minIPValue = -1;
    long maxIPValue = -1;
    TreeMap<Long, Long> rangeMap = new TreeMap<Long, Long>();
    
    /**
     * Parse failures and any range whose start or end is not positive return false and leave the
     * ranges unchanged.
     */
    public boolean addRange(String ipRange) {
        try {
            long[] tmp = NetworkUtils.ipRangeToRangeNumber(ipRange);
            if (tmp[0] <= 0 || tmp[1] <= 0) {
                return false;
            }
            if (minIPValue > tmp[0]) {
                minIPValue = tmp[0];
            }
            if (maxIPValue < tmp[1]) {
                maxIPValue = tmp[1];
            }
            // A later range with the same start replaces the earlier one.
            rangeMap.put(tmp[0], tmp[1]);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * A single address is allowed by passing it as both ends; a start of 1 or less, or a start
     * after the end, is rejected.
     */
    public boolean addRange(String ipFrom, String ipTo) {
        try {
            long from = NetworkUtils.ipToLong(ipFrom);
            if (from <= 1) {
                return false;
            }
            long to = NetworkUtils.ipToLong(ipTo);
            if (to <= 0 || from > to) {
                return false;
            }
            if (minIPValue > from) {
                minIPValue = from;
            }
            if (maxIPValue < to) {
                maxIPValue = to;
            }
            rangeMap.put(from, to);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    public boolean contains(String ip) {
        long val = NetworkUtils.ipToLong(ip);
        if (val >= minIPValue && val <= maxIPValue) {
            // Both endpoints are inclusive.
            if (val == minIPValue || val == maxIPValue) {
                return true;
            }
            // the range starting closest below the address decides membership
            Map.Entry<Long, Long> entry = rangeMap.floorEntry(val);
            if (entry != null && entry.getValue() >= val) {
                return true;
            }
        }
        return false;
    }
}
