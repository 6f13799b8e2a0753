// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * An element of the topology: a {@link Device} or an end host {@link Node}.
 */
public interface NetworkElement {

    /**
     * Kinds of network element.
     */
    enum Type {
        ACCESS_POINT
    }

    ElementId id();

    Type type();
}
