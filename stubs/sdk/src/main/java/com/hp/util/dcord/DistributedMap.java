// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

import java.util.Map;

/**
 * A map shared by the team members. Its operations may throw the unchecked
 * {@link com.hp.api.ServiceNotAvailableException}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface DistributedMap<K, V> extends Map<K, V> {

    /** Registers a listener told of added, updated and removed entries. */
    void register(EntryListener<K, V> listener);

    void unregister(EntryListener<K, V> listener);
}
