// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib;

/**
 * A flow mod could not be handed to the controller. Checked.
 */
public class OpenflowException extends Exception {

    private static final long serialVersionUID = 1L;

    public OpenflowException(String message) {
        super(message);
    }
}
