// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An unsigned OpenFlow id up to a maximum: printed in decimal, equal to ids of the same kind and
 * value.
 */
abstract class UnsignedId implements Serializable {

    private static final long serialVersionUID = 1L;

    final long value;

    UnsignedId(long value) {
        this.value = value;
    }

    /**
     * Returns the value.
     *
     * @throws IllegalArgumentException if outside 0..max
     */
    static long checked(long value, long max, String what) {
        if (value < 0 || value > max)
            throw new IllegalArgumentException("Bad " + what + ": " + value);
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedId) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }
}
