// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.node;

import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * The end hosts the controller has learned.
 */
public interface NodeService {

    Set<Node> getNodes(IpAddress ip);

    void addListener(NodeListener listener);

    void removeListener(NodeListener listener);
}
