// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

/**
 * The requested item (e.g. a datapath) is not known. Unchecked.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
