// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

/**
 * An OpenFlow queue id (unsigned 32 bits).
 */
public final class QueueId extends UnsignedId {

    private static final long serialVersionUID = 1L;

    private QueueId(long value) {
        super(value);
    }

    /**
     * Returns the queue id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..0xffffffffL
     */
    public static QueueId valueOf(long value) {
        return new QueueId(checked(value, 0xffffffffL, "queue id"));
    }

    public long toLong() {
        return value;
    }
}
