// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * The flow mod commands used by this stand-in.
 */
public enum FlowModCommand {
    /** Add a flow entry (replacing one with the same match and priority). */
    ADD,
    /** Delete the entry with exactly this match and priority. */
    DELETE_STRICT
}
