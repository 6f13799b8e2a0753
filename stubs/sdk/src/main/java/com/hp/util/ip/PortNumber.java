// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * A TCP/UDP port number, 0..65535.
 */
public final class PortNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int port;

    private PortNumber(int port) {
        this.port = port;
    }

    /**
     * Returns the port number.
     *
     * @throws IllegalArgumentException if outside 0..65535
     */
    public static PortNumber valueOf(int port) {
        if (port < 0 || port > 0xffff)
            throw new IllegalArgumentException("Bad port number: " + port);
        return new PortNumber(port);
    }

    public int toInt() {
        return port;
    }

    @Override
    public String toString() {
        return Integer.toString(port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && ((PortNumber) o).port == port;
    }

    @Override
    public int hashCode() {
        return port;
    }
}
