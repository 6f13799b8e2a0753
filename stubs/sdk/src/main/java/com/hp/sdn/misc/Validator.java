// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.misc;

/**
 * Checks a value.
 *
 * @param <T> the value type
 */
public interface Validator<T> {

    boolean isValid(T value);
}
