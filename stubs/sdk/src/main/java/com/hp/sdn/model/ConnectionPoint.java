// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * One end of a link: an element and one of its interfaces.
 */
public interface ConnectionPoint {

    ElementId elementId();

    InterfaceId interfaceId();
}
