// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An OpenFlow VLAN id, 0..4095.
 */
public final class VId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int value;

    private VId(int value) {
        this.value = value;
    }

    /**
     * Returns the VLAN id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..4095
     */
    public static VId valueOf(int value) {
        if (value < 0 || value > 0xfff)
            throw new IllegalArgumentException("Bad VLAN id: " + value);
        return new VId(value);
    }

    public int toInt() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VId && ((VId) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
