// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

/**
 * An OpenFlow group id (unsigned 32 bits).
 */
public final class GroupId extends UnsignedId {

    private static final long serialVersionUID = 1L;

    /** Any group (wildcard): 0xffffffff. */
    public static final GroupId ANY = new GroupId(0xffffffffL);

    private GroupId(long value) {
        super(value);
    }

    /**
     * Returns the group id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..0xffffffffL
     */
    public static GroupId valueOf(long value) {
        return new GroupId(checked(value, 0xffffffffL, "group id"));
    }

    public long toLong() {
        return value;
    }
}
