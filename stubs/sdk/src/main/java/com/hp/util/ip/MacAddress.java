// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * A 48-bit MAC address.
 */
public final class MacAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Output formats. */
    public enum Format {
        /** Lower-case hex bytes separated by colons: "aa:bb:cc:dd:ee:ff". */
        MULTI_COLON
    }

    private final long bits;

    private MacAddress(long bits) {
        this.bits = bits;
    }

    /**
     * Parses a MAC address of 12 hex digits. Colons, dashes and dots between the digits
     * are ignored, so "aa:bb:cc:dd:ee:ff", "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff" and
     * "aabbccddeeff" all give the same address.
     *
     * @throws IllegalArgumentException if the string is null or not a MAC address
     */
    public static MacAddress valueOf(String mac) {
        if (mac == null)
            throw new IllegalArgumentException("null MAC address");
        String hex = mac.trim().replaceAll("[:.\\-]", "");
        if (hex.length() != 12)
            throw new IllegalArgumentException("Bad MAC address: " + mac);
        long bits = 0;
        for (int i = 0; i < hex.length(); i++) {
            int d = Character.digit(hex.charAt(i), 16);
            if (d < 0)
                throw new IllegalArgumentException("Bad MAC address: " + mac);
            bits = (bits << 4) | d;
        }
        return new MacAddress(bits);
    }

    /**
     * Returns the address in the given format.
     */
    public String toFormattedString(Format format) {
        StringBuilder sb = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02x", (bits >>> shift) & 0xff));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toFormattedString(Format.MULTI_COLON);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && ((MacAddress) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bits);
    }
}
