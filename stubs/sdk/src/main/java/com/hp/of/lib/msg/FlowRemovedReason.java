// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * Why a flow entry was removed.
 */
public enum FlowRemovedReason {
    /** It was idle for its idle timeout. */
    IDLE_TIMEOUT,
    /** A flow mod deleted it. */
    DELETE
}
