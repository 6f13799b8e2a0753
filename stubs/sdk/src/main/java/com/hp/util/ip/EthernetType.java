// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An Ethernet frame type (EtherType), 0..65535. There is one instance per number, so
 * instances may be compared with ==.
 */
public final class EthernetType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentMap<Integer, EthernetType> INSTANCES =
            new ConcurrentHashMap<Integer, EthernetType>();

    /** IPv4, 0x0800. */
    public static final EthernetType IPv4 = valueOf(0x0800);

    private final int number;

    private EthernetType(int number) {
        this.number = number;
    }

    /**
     * Returns the type with the given number.
     *
     * @throws IllegalArgumentException if outside 0..65535
     */
    public static EthernetType valueOf(int number) {
        if (number < 0 || number > 0xffff)
            throw new IllegalArgumentException("Bad Ethernet type: " + number);
        EthernetType type = INSTANCES.get(number);
        if (type == null) {
            INSTANCES.putIfAbsent(number, new EthernetType(number));
            type = INSTANCES.get(number);
        }
        return type;
    }

    public int getNumber() {
        return number;
    }

    private Object readResolve() {
        return valueOf(number);
    }

    @Override
    public String toString() {
        return String.format("0x%04x", number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EthernetType && ((EthernetType) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }
}
