// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.tuple;

import java.io.Serializable;

/**
 * Two values.
 *
 * @param <T> type of the first value
 * @param <U> type of the second value
 */
public final class Pair<T, U> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T first;
    private final U second;

    private Pair(T first, U second) {
        this.first = first;
        this.second = second;
    }

    public static <T, U> Pair<T, U> valueOf(T first, U second) {
        return new Pair<T, U>(first, second);
    }

    public T getFirst() {
        return first;
    }

    public U getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }
}
