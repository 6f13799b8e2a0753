// Part of the stand-in for the SDN controller (not the real one): cluster membership, this
// controller alone unless a test adds peers.
package standin.controller.services;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.Host;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;

/**
 * This controller (127.0.0.1) is configured and active. Peers named by the setting
 * {@code standin.peers} (addresses, comma-separated) are configured and active too, which makes
 * the controller look teamed.
 */
public class InMemoryClusterService implements ClusterService {

    final Member local = new Member(IpAddress.valueOf("127.0.0.1"), true);
    private final Set<Node> members = Collections.synchronizedSet(new LinkedHashSet<Node>());

    InMemoryClusterService() {
        members.add(local);
        for (String peer : System.getProperty("standin.peers", "").split(",")) {
            if (!peer.trim().isEmpty()) {
                members.add(new Member(IpAddress.valueOf(peer.trim()), false));
            }
        }
    }

    @Override
    public Set<Node> getConfiguredNodes() {
        synchronized (members) {
            return new LinkedHashSet<Node>(members);
        }
    }

    @Override
    public Set<Node> getActiveNodes() {
        synchronized (members) {
            return new LinkedHashSet<Node>(members);
        }
    }

    static final class Member implements Node {
        private final IpAddress address;
        private final boolean local;

        Member(IpAddress address, boolean local) {
            this.address = address;
            this.local = local;
        }

        @Override
        public boolean isLocal() {
            return local;
        }

        @Override
        public Host getHost() {
            return () -> address;
        }

        @Override
        public String toString() {
            return "Node{" + address + (local ? " local" : "") + "}";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Member && ((Member) o).address.equals(address)
                    && ((Member) o).local == local;
        }

        @Override
        public int hashCode() {
            return address.hashCode() * 2 + (local ? 1 : 0);
        }
    }
}
