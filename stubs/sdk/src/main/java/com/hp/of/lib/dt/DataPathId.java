// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.dt;

import java.io.Serializable;

/**
 * A 64-bit datapath (switch) id. Its string form is eight colon-separated hex bytes,
 * e.g. "00:00:00:00:00:00:00:01"; {@link #valueOf(String)} parses exactly what
 * {@link #toString()} prints.
 */
public final class DataPathId implements Comparable<DataPathId>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private DataPathId(long id) {
        this.id = id;
    }

    /**
     * Parses "xx:xx:xx:xx:xx:xx:xx:xx" (hex, case ignored).
     *
     * @throws IllegalArgumentException if the string is not in that form
     */
    public static DataPathId valueOf(String s) {
        if (s == null)
            throw new IllegalArgumentException("Null datapath id");
        String[] bytes = s.trim().split(":", -1);
        if (bytes.length != 8)
            throw new IllegalArgumentException("Bad datapath id: " + s);
        long id = 0;
        for (String b : bytes) {
            if (b.length() < 1 || b.length() > 2)
                throw new IllegalArgumentException("Bad datapath id: " + s);
            try {
                id = (id << 8) | Integer.parseInt(b, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad datapath id: " + s);
            }
        }
        return new DataPathId(id);
    }

    /** Same as {@link #valueOf(String)}. */
    public static DataPathId dpid(String s) {
        return valueOf(s);
    }

    @Override
    public int compareTo(DataPathId o) {
        return Long.compareUnsigned(id, o.id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(23);
        for (int shift = 56; shift >= 0; shift -= 8) {
            if (shift < 56)
                sb.append(':');
            sb.append(String.format("%02x", (id >>> shift) & 0xff));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
