// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializer using Java serialisation. Writing is done here; reading the object back from
 * the stream is left to a {@link ReadStrategy}.
 *
 * @param <T> type of the objects
 */
public final class StandardSerializer<T> implements Serializer<T> {

    /**
     * Reads the object from the stream, typically {@code return (T) in.readObject();}.
     *
     * @param <T> type of the object
     */
    public interface ReadStrategy<T> {
        T read(ObjectInputStream in) throws ClassNotFoundException, IOException;
    }

    private final ReadStrategy<T> readStrategy;

    private StandardSerializer(ReadStrategy<T> readStrategy) {
        this.readStrategy = readStrategy;
    }

    public static <T> Serializer<T> getInstance(ReadStrategy<T> readStrategy) {
        return new StandardSerializer<T>(readStrategy);
    }

    /**
     * @throws IllegalArgumentException if the object cannot be serialised
     */
    @Override
    public byte[] serialize(T subject) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(subject);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + subject, e);
        }
        return bytes.toByteArray();
    }

    @Override
    public T deserialize(byte[] serialization) throws IllegalArgumentException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialization))) {
            return readStrategy.read(in);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize", e);
        }
    }
}
