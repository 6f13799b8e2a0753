// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

/**
 * An OpenFlow buffer id (unsigned 32 bits).
 */
public final class BufferId extends UnsignedId {

    private static final long serialVersionUID = 1L;

    /** No buffered packet: 0xffffffff. */
    public static final BufferId NO_BUFFER = new BufferId(0xffffffffL);

    private BufferId(long value) {
        super(value);
    }

    /**
     * Returns the buffer id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..0xffffffffL
     */
    public static BufferId valueOf(long value) {
        return new BufferId(checked(value, 0xffffffffL, "buffer id"));
    }

    public long toLong() {
        return value;
    }
}
