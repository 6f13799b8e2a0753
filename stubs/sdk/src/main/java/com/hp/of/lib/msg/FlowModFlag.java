// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * Flow mod flags.
 */
public enum FlowModFlag {
    /** Send a FLOW_REMOVED message when the entry goes away. */
    SEND_FLOW_REM
}
