// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * An inclusive range of IPv4 addresses; see {@link Subnet#getEquivalentIpRange()}.
 */
public final class IpRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IpAddress first;
    private final IpAddress last;

    IpRange(IpAddress first, IpAddress last) {
        this.first = first;
        this.last = last;
    }

    IpAddress first() {
        return first;
    }

    IpAddress last() {
        return last;
    }

    @Override
    public String toString() {
        return first + "-" + last;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpRange))
            return false;
        IpRange other = (IpRange) o;
        return first.equals(other.first) && last.equals(other.last);
    }

    @Override
    public int hashCode() {
        return 31 * first.hashCode() + last.hashCode();
    }
}
