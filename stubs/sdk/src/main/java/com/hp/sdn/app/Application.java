// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.app;

/**
 * An application installed on the controller.
 */
public interface Application {

    /**
     * Lifecycle state of an application.
     */
    enum State {
        INSTALLING,
        ACTIVE,
        UPGRADING,
        UNINSTALLING
    }

    String id();
}
