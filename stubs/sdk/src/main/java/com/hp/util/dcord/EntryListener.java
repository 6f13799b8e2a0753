// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * Told of changes to a {@link DistributedMap}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface EntryListener<K, V> {

    void added(EntryEvent<K, V> event);

    void updated(EntryEvent<K, V> event);

    void removed(EntryEvent<K, V> event);
}
