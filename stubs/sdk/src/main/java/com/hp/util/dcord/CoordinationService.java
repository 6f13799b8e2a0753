// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

import com.hp.api.Distributable;
import com.hp.util.serializer.Serializer;

/**
 * Distributed coordination among the controllers of a team: shared maps, publish/subscribe
 * and cluster membership.
 */
public interface CoordinationService {

    /**
     * Returns the distributed map of the namespace; equal namespaces give the same map.
     */
    <K, V> DistributedMap<K, V> getMap(Namespace namespace);

    /**
     * Registers the serializer used for values of the given class.
     */
    <D extends Distributable> void registerSerializer(Serializer<D> serializer, Class<D> type);

    /**
     * Removes the serializer registered for the class.
     */
    <D extends Distributable> void unregisterSerializer(Class<D> type);

    PublishSubscribeService getPublishSubscribeService();

    ClusterService getClusterService();
}
