// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.model;

import java.util.List;

/**
 * A path through the topology.
 */
public interface Path {

    List<Link> links();
}
