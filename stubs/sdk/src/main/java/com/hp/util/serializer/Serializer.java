// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.serializer;

/**
 * Turns objects into bytes and back.
 *
 * @param <T> type of the objects
 */
public interface Serializer<T> {

    byte[] serialize(T subject);

    /**
     * @throws IllegalArgumentException if the bytes are not a serialised T
     */
    T deserialize(byte[] serialization) throws IllegalArgumentException;
}
