// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * Publishes messages to the subscribers of their class on all team members.
 */
public interface PublishSubscribeService {

    <M> void subscribe(Subscriber<M> subscriber, Class<M> type);

    <M> void unsubscribe(Subscriber<M> subscriber);

    <M> void publish(M message);
}
