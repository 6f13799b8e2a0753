// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * An IPv4 subnet, written "a.b.c.d/len". Host bits given in the address are cleared, so
 * "10.1.2.5/24" and "10.1.2.0/24" are the same subnet and both print as "10.1.2.0/24".
 */
public final class Subnet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IpAddress address;
    private final SubnetMask mask;

    private Subnet(IpAddress address, SubnetMask mask) {
        this.address = new IpAddress(address.bits() & mask.bits());
        this.mask = mask;
    }

    /**
     * Parses "a.b.c.d/len".
     *
     * @param subnet the subnet string
     * @return the subnet
     * @throws IllegalArgumentException if the string is null or malformed
     */
    public static Subnet valueOf(String subnet) {
        if (subnet == null)
            throw new IllegalArgumentException("null subnet");
        int slash = subnet.indexOf('/');
        if (slash < 0)
            throw new IllegalArgumentException("Bad subnet: " + subnet);
        int len;
        try {
            len = Integer.parseInt(subnet.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad subnet: " + subnet, e);
        }
        return new Subnet(IpAddress.valueOf(subnet.substring(0, slash)), new SubnetMask(len));
    }

    /** Returns the network address. */
    public IpAddress getAddress() {
        return address;
    }

    /** Returns the mask. */
    public SubnetMask getMask() {
        return mask;
    }

    /**
     * Returns whether the address lies in this subnet.
     */
    public boolean contains(IpAddress ip) {
        return (ip.bits() & mask.bits()) == address.bits();
    }

    /**
     * Returns whether the whole range lies in this subnet.
     */
    public boolean contains(IpRange range) {
        return contains(range.first()) && contains(range.last());
    }

    /**
     * Returns the range from the network address to the last address of this subnet.
     */
    public IpRange getEquivalentIpRange() {
        return new IpRange(address, new IpAddress(address.bits() | ~mask.bits()));
    }

    @Override
    public String toString() {
        return address.toShortString() + "/" + mask.getOneBitCount();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Subnet))
            return false;
        Subnet other = (Subnet) o;
        return address.equals(other.address) && mask.equals(other.mask);
    }

    @Override
    public int hashCode() {
        return 31 * address.hashCode() + mask.hashCode();
    }
}
