// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.app;

/**
 * Kinds of application lifecycle events.
 */
public enum ApplicationEventType {
    INSTALLING,
    STARTED,
    STOPPED,
    DISABLING,
    UNINSTALLING,
    UPGRADING
}
