/*
 * Turns IPv4 text into unsigned 32-bit values held in longs, so addresses and ranges can be
 * compared as numbers.
 */
package com.cyrarex.framework.util;

public class NetworkUtils {

    /**
     * The dotted IPv4 address as a number, 0 when the text is not an address.
     */
    public static long ipToLong(String ip) {
        try {
            String[] parts = ip.trim().split("\\.");
            if (parts.length != 4) {
                return 0;
            }
            long result = 0;
            for (String part : parts) {
                // A part that is not a number throws and lands in the catch, giving 0.
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return 0;
                }
                result = (result << 8) | octet;
            }
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * {first, last} of a CIDR range, so 10.0.0.0/24 gives 10.0.0.0 and 10.0.0.255 as numbers. A
     * range without a valid prefix length throws.
     */
    public static long[] ipRangeToRangeNumber(String ipRange) {
        String[] parts = ipRange.trim().split("/");
        int prefix = Integer.parseInt(parts[1].trim());
        if (parts.length != 2 || prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("invalid ip range: " + ipRange);
        }
        // /24 gives 0xFFFFFF00. /0 gives 0, so the range is the whole space, and /32 gives a
        // single address.
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long first = ipToLong(parts[0]) & mask;
        return new long[]{first, first | (~mask & 0xFFFFFFFFL)};
    }
}
