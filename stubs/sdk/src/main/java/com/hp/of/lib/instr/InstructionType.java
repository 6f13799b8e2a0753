// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

/**
 * The instruction types used by this stand-in.
 */
public enum InstructionType {
    /** Apply a list of actions at once, in order; see {@link InstrAction}. */
    APPLY_ACTIONS
}
