// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.event;

/**
 * Marker for events dispatched by an {@link AbstractEventSink}.
 */
public interface Event {
}
