// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

/**
 * A service (e.g. a distributed map) cannot be used at the moment. Unchecked.
 */
public class ServiceNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException() {
    }

    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
