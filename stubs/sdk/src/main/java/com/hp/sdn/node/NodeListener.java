// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.node;

/**
 * Receives end host events.
 */
public interface NodeListener {

    void event(NodeEvent event);
}
