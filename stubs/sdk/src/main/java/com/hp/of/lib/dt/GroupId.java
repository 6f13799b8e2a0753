// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An OpenFlow group id (unsigned 32 bits).
 */
public final class GroupId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Any group (wildcard): 0xffffffff. */
    public static final GroupId ANY = new GroupId(0xffffffffL);

    private final long value;

    private GroupId(long value) {
        this.value = value;
    }

    /**
     * Returns the group id with the given value.
     *
     * @throws IllegalArgumentException if outside the unsigned 32-bit range
     */
    public static GroupId valueOf(long value) {
        if (value < 0 || value > 0xffffffffL)
            throw new IllegalArgumentException("Bad group id: " + value);
        return new GroupId(value);
    }

    public long toLong() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupId && ((GroupId) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }
}
