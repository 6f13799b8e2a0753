// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * A VLAN id, 0..4095.
 */
public final class VlanId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private VlanId(int id) {
        this.id = id;
    }

    /**
     * Returns the VLAN id.
     *
     * @throws IllegalArgumentException if outside 0..4095
     */
    public static VlanId valueOf(int id) {
        if (id < 0 || id > 4095)
            throw new IllegalArgumentException("Bad VLAN id: " + id);
        return new VlanId(id);
    }

    /** Returns the number; used by the SDK stand-in, not by the project. */
    public int toInt() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && ((VlanId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
