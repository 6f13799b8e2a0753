// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.api;

import java.io.Serializable;

/**
 * A typed identifier: the id of a T, holding a value of type I.
 *
 * @param <T> type of the identified object
 * @param <I> type of the id value
 */
public final class Id<T, I> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final I value;

    private Id(I value) {
        this.value = value;
    }

    /**
     * Returns an id holding the given value. The project does not call it; the SDK
     * stand-in and tests do.
     */
    public static <T, I> Id<T, I> valueOf(I value) {
        return new Id<T, I>(value);
    }

    /** Returns the id value. */
    public I getValue() {
        return value;
    }

    /** Returns {@code String.valueOf(getValue())}. */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Id))
            return false;
        Object other = ((Id<?, ?>) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
