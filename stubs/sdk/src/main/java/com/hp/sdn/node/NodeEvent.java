// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.node;

import com.hp.sdn.model.Node;

/**
 * An end host event.
 */
public interface NodeEvent {

    /**
     * Kinds of end host event.
     */
    enum Type {
        NODE_ADDED,
        NODE_MOVED,
        NODE_REMOVED,
        NODE_UPDATED
    }

    Type type();

    Node subject();
}
