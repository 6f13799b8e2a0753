// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl;

/**
 * Receives messages from datapaths; see
 * {@link ControllerService#addMessageListener(MessageListener, java.util.Set)}.
 */
public interface MessageListener {

    /** A message of one of the registered types arrived. */
    void event(MessageEvent event);

    /** Something happened to the listener's event queue. */
    void queueEvent(QueueEvent event);
}
