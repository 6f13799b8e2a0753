// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib;

/**
 * The datapath's negotiated OpenFlow version does not support the request. Unchecked.
 */
public class VersionMismatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VersionMismatchException(String message) {
        super(message);
    }
}
