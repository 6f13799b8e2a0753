// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import java.util.List;

/**
 * The outcome of a batch of messages (e.g. a confirmed flow mod) sent to datapaths; its result
 * is a failure if any message failed.
 */
public interface MessageBatchFuture extends MessageFuture {

    /** The futures of the messages that failed; empty if none. */
    List<DataPathMessageFuture> getFailedFutures();
}
