// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.ip;

import java.io.Serializable;

/**
 * A 32-bit (switch) port number, 0..4294967295.
 */
public final class BigPortNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long port;

    private BigPortNumber(long port) {
        this.port = port;
    }

    /**
     * Returns the port number. The project never builds one; the SDK stand-in does.
     *
     * @throws IllegalArgumentException if outside 0..4294967295
     */
    public static BigPortNumber valueOf(long port) {
        if (port < 0 || port > 0xffffffffL)
            throw new IllegalArgumentException("Bad port number: " + port);
        return new BigPortNumber(port);
    }

    public long toLong() {
        return port;
    }

    @Override
    public String toString() {
        return Long.toString(port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && ((BigPortNumber) o).port == port;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(port);
    }
}
