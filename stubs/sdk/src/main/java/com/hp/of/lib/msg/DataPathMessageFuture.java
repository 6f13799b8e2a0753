// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * The outcome of one message sent to one datapath.
 */
public interface DataPathMessageFuture extends MessageFuture {
}
