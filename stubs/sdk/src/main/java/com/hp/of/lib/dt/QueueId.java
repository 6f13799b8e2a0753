// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An OpenFlow queue id (unsigned 32 bits).
 */
public final class QueueId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private QueueId(long value) {
        this.value = value;
    }

    /**
     * Returns the queue id with the given value.
     *
     * @throws IllegalArgumentException if outside the unsigned 32-bit range
     */
    public static QueueId valueOf(long value) {
        if (value < 0 || value > 0xffffffffL)
            throw new IllegalArgumentException("Bad queue id: " + value);
        return new QueueId(value);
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
        return o instanceof QueueId && ((QueueId) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }
}
