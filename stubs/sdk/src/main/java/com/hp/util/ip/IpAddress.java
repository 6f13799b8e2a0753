// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * An IPv4 address. Parsed from and printed as dotted decimal ("10.1.2.3").
 */
public final class IpAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The address as 32 bits, most significant byte first. */
    private final int bits;

    IpAddress(int bits) {
        this.bits = bits;
    }

    /**
     * Parses a dotted decimal IPv4 address.
     *
     * @param address e.g. "10.1.2.3"
     * @return the address
     * @throws IllegalArgumentException if the string is null or not an IPv4 address
     */
    public static IpAddress valueOf(String address) {
        if (address == null)
            throw new IllegalArgumentException("null IP address");
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException("Bad IP address: " + address);
        int bits = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3)
                throw new IllegalArgumentException("Bad IP address: " + address);
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9')
                    throw new IllegalArgumentException("Bad IP address: " + address);
                octet = octet * 10 + (c - '0');
            }
            if (octet > 255)
                throw new IllegalArgumentException("Bad IP address: " + address);
            bits = (bits << 8) | octet;
        }
        return new IpAddress(bits);
    }

    /**
     * Same as {@link #valueOf(String)}.
     */
    public static IpAddress ip(String address) {
        return valueOf(address);
    }

    /** Returns the 32 address bits. */
    int bits() {
        return bits;
    }

    /**
     * Returns the dotted decimal form, which {@link #valueOf(String)} parses back.
     */
    public String toShortString() {
        return ((bits >>> 24) & 0xff) + "." + ((bits >>> 16) & 0xff) + "."
                + ((bits >>> 8) & 0xff) + "." + (bits & 0xff);
    }

    @Override
    public String toString() {
        return toShortString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
