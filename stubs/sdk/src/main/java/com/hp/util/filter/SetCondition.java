// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.filter;

import java.util.Set;

/**
 * Condition: one of a set of values. Only built and held by the project.
 *
 * @param <D> type of the data
 */
public class SetCondition<D> {

    /** How the value is compared. */
    public enum Mode {
        IN
    }

    private final Set<D> values;
    private final Mode mode;

    public SetCondition(Set<D> values, Mode mode) {
        this.values = values;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode + " " + values;
    }
}
