// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

/**
 * A link between two connection points.
 */
public interface Link {

    /**
     * Kinds of link.
     */
    enum Type {
        DIRECT_LINK,
        MULTIHOP_LINK,
        NODE
    }

    ConnectionPoint src();

    ConnectionPoint dst();

    Type type();
}
