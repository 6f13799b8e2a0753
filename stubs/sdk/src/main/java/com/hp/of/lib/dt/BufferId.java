// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An OpenFlow buffer id (unsigned 32 bits).
 */
public final class BufferId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** No buffered packet: 0xffffffff. */
    public static final BufferId NO_BUFFER = new BufferId(0xffffffffL);

    private final long value;

    private BufferId(long value) {
        this.value = value;
    }

    /**
     * Returns the buffer id with the given value.
     *
     * @throws IllegalArgumentException if outside the unsigned 32-bit range
     */
    public static BufferId valueOf(long value) {
        if (value < 0 || value > 0xffffffffL)
            throw new IllegalArgumentException("Bad buffer id: " + value);
        return new BufferId(value);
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
        return o instanceof BufferId && ((BufferId) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }
}
