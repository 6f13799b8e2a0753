// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a set of listeners and hands each event to every one of them.
 *
 * @param <E> event type
 * @param <L> listener type
 */
public abstract class AbstractEventSink<E extends Event, L> {

    private final Set<L> listeners = new CopyOnWriteArraySet<L>();

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    /**
     * Calls {@link #dispatch(Event, Object)} for each registered listener.
     */
    public void dispatch(E event) {
        for (L listener : listeners)
            dispatch(event, listener);
    }

    /**
     * Hands the event to one listener.
     */
    protected abstract void dispatch(E event, L listener);
}
