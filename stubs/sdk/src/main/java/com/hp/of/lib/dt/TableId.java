// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * An OpenFlow table id, 0..255.
 */
public final class TableId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** All tables (wildcard): 0xff. */
    public static final TableId ALL = new TableId(0xff);

    private final int value;

    private TableId(int value) {
        this.value = value;
    }

    /**
     * Returns the table id with the given value.
     *
     * @throws IllegalArgumentException if outside 0..255
     */
    public static TableId valueOf(int value) {
        if (value < 0 || value > 0xff)
            throw new IllegalArgumentException("Bad table id: " + value);
        return new TableId(value);
    }

    public int toInt() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableId && ((TableId) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
