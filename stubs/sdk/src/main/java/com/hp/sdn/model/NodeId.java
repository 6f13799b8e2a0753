// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * Id of an end host.
 */
public interface NodeId extends ElementId {
}
