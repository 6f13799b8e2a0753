// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import java.util.List;

/**
 * An instruction that carries actions (APPLY_ACTIONS). Two are equal when they have the same
 * type and the same actions in the same order.
 */
public interface InstrAction extends Instruction {

    /** The actions, in order. Not modifiable. */
    List<Action> getActions();
}
