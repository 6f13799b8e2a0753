// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

/**
 * An OpenFlow table id, 0..255.
 */
public final class TableId extends UnsignedId {

    private static final long serialVersionUID = 1L;

    /** All tables (wildcard): 0xff. */
    public static final TableId ALL = new TableId(0xff);

    private TableId(long value) {
        super(value);
    }

    /**
     * Returns the table id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..0xff
     */
    public static TableId valueOf(long value) {
        return new TableId(checked(value, 0xff, "table id"));
    }

    public int toInt() {
        return (int) value;
    }
}
