// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.err;

/**
 * The type of an OpenFlow error message.
 */
public enum ErrorType {
    /** A flow mod was refused. Its codes are {@link ECodeFlowModFailed}. */
    FLOW_MOD_FAILED
}
