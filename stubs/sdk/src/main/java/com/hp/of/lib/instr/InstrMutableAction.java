// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

/**
 * An action-carrying instruction being built; see
 * {@link InstructionFactory#createMutableInstruction}.
 */
public interface InstrMutableAction extends InstrAction {

    /** Appends an action; returns this instruction. */
    InstrMutableAction addAction(Action action);

    /** An immutable copy of this instruction. */
    Instruction toImmutable();
}
