// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * Receives published messages of one class.
 *
 * @param <M> message type
 */
public interface Subscriber<M> {

    void onMessage(MessageEvent<M> event);
}
