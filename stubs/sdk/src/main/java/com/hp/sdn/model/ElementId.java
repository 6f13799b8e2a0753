// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * Id of a network element. Implementations compare by value (equals/hashCode).
 */
public interface ElementId {
}
