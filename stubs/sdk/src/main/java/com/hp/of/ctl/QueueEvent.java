// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl;

/**
 * An event about a datapath's queues.
 */
public interface QueueEvent {
}
