// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * The OpenFlow message types used by this stand-in.
 */
public enum MessageType {
    /** {@link OfmError}. */
    ERROR,
    /** {@link OfmFlowRemoved}. */
    FLOW_REMOVED,
    /** {@link OfmFlowMod}. */
    FLOW_MOD
}
