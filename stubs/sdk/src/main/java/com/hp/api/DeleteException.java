// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

/**
 * Deleting a resource failed.
 */
public class DeleteException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeleteException() {
    }

    public DeleteException(String message) {
        super(message);
    }

    public DeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
