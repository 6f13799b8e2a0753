// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * A contiguous IPv4 subnet mask, given by its prefix length.
 */
public final class SubnetMask implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int oneBitCount;

    SubnetMask(int oneBitCount) {
        if (oneBitCount < 0 || oneBitCount > 32)
            throw new IllegalArgumentException("Bad prefix length: " + oneBitCount);
        this.oneBitCount = oneBitCount;
    }

    /** Returns the mask as 32 bits. */
    int bits() {
        return oneBitCount == 0 ? 0 : -1 << (32 - oneBitCount);
    }

    /**
     * Returns the number of one bits, i.e. the prefix length.
     */
    public int getOneBitCount() {
        return oneBitCount;
    }

    /**
     * Returns the mask in dotted form, e.g. 255.255.255.0 for /24.
     */
    public IpAddress toIpAddress() {
        return new IpAddress(bits());
    }

    @Override
    public String toString() {
        return toIpAddress().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubnetMask && ((SubnetMask) o).oneBitCount == oneBitCount;
    }

    @Override
    public int hashCode() {
        return oneBitCount;
    }
}
