// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib;

/**
 * OpenFlow protocol versions, in protocol order (1.0 is the oldest).
 */
public enum ProtocolVersion {
    V_1_0("1.0"),
    V_1_1("1.1"),
    V_1_2("1.2"),
    V_1_3("1.3");

    private final String display;

    ProtocolVersion(String display) {
        this.display = display;
    }

    /** True if this version is later than the given one. */
    public boolean gt(ProtocolVersion other) {
        return compareTo(other) > 0;
    }

    /** True if this version is the given one or earlier. */
    public boolean le(ProtocolVersion other) {
        return compareTo(other) <= 0;
    }

    /** The version for display, e.g. "1.3". */
    public String toDisplayString() {
        return display;
    }
}
