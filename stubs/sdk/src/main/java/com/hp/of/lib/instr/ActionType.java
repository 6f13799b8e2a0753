// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

/**
 * The action types used by this stand-in.
 */
public enum ActionType {
    /** Send the packet out of a port; see {@link ActOutput}. */
    OUTPUT,
    /** Rewrite a header field; see {@link ActSetField}. */
    SET_FIELD,
    /** Put the packet in a queue; see {@link ActSetQueue}. */
    SET_QUEUE
}
