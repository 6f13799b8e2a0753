// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

/**
 * An OpenFlow VLAN id, 0..4095.
 */
public final class VId extends UnsignedId {

    private static final long serialVersionUID = 1L;

    private VId(long value) {
        super(value);
    }

    /**
     * Returns the VLAN id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..0xfff
     */
    public static VId valueOf(long value) {
        return new VId(checked(value, 0xfff, "VLAN id"));
    }

    public int toInt() {
        return (int) value;
    }
}
