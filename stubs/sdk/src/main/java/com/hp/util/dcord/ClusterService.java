// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

import java.util.Set;

/**
 * Cluster membership.
 */
public interface ClusterService {

    /** Returns the configured members; more than one means the controller is teamed. */
    Set<Node> getConfiguredNodes();

    /** Returns the members currently reachable, this one included. */
    Set<Node> getActiveNodes();
}
