// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

/**
 * Creating a resource failed.
 */
public class CreateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CreateException() {
    }

    public CreateException(String message) {
        super(message);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
