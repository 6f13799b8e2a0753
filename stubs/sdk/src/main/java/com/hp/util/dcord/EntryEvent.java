// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * A change to a {@link DistributedMap} entry.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class EntryEvent<K, V> {

    private final Node source;
    private final K key;
    private final V value;
    private final V oldValue;

    /**
     * @param source member that made the change; null if not known
     * @param key the key
     * @param value the new value; null on removal
     * @param oldValue the previous value; the removed value on removal
     */
    public EntryEvent(Node source, K key, V value, V oldValue) {
        this.source = source;
        this.key = key;
        this.value = value;
        this.oldValue = oldValue;
    }

    /** Returns the member that made the change; null if not known. */
    public Node getSource() {
        return source;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public V getOldValue() {
        return oldValue;
    }
}
