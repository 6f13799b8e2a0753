// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.filter;

import com.hp.util.Interval;

/**
 * Condition: within an interval. Only built and held by the project.
 *
 * @param <D> type of the data
 */
public class IntervalCondition<D> {

    /** How the value is compared. */
    public enum Mode {
        IN
    }

    private final Interval<D> interval;
    private final Mode mode;

    public IntervalCondition(Interval<D> interval, Mode mode) {
        this.interval = interval;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode + " " + interval;
    }
}
