// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * A published message as delivered to a {@link Subscriber}.
 *
 * @param <M> message type
 */
public class MessageEvent<M> {

    private final M message;
    private final Node source;

    public MessageEvent(M message, Node source) {
        this.message = message;
        this.source = source;
    }

    public M getMessage() {
        return message;
    }

    /** Returns the member that published the message. */
    public Node getSource() {
        return source;
    }
}
