// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.filter;

/**
 * Condition: equal to a value. Only built and held by the project.
 *
 * @param <D> type of the data
 */
public class EqualityCondition<D> {

    /** How the value is compared. */
    public enum Mode {
        EQUAL
    }

    private final D value;
    private final Mode mode;

    public EqualityCondition(D value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode + " " + value;
    }
}
