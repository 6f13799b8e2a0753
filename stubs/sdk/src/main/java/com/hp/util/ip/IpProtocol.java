// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * An IP protocol number, 0..255. There is one instance per number, so instances may be
 * compared with ==.
 */
public final class IpProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final IpProtocol[] INSTANCES = new IpProtocol[256];
    static {
        for (int i = 0; i < INSTANCES.length; i++)
            INSTANCES[i] = new IpProtocol(i);
    }

    /** TCP, 6. */
    public static final IpProtocol TCP = valueOf(6);
    /** UDP, 17. */
    public static final IpProtocol UDP = valueOf(17);

    private final int number;

    private IpProtocol(int number) {
        this.number = number;
    }

    /**
     * Returns the protocol with the given number.
     *
     * @throws IllegalArgumentException if outside 0..255
     */
    public static IpProtocol valueOf(int number) {
        if (number < 0 || number >= INSTANCES.length)
            throw new IllegalArgumentException("Bad IP protocol: " + number);
        return INSTANCES[number];
    }

    public int getNumber() {
        return number;
    }

    private Object readResolve() {
        return valueOf(number);
    }

    @Override
    public String toString() {
        return this == TCP ? "TCP" : this == UDP ? "UDP" : Integer.toString(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpProtocol && ((IpProtocol) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }
}
