// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

/**
 * An OpenFlow (1.1 and later) instruction. Cast an APPLY_ACTIONS instruction to
 * {@link InstrAction} to read its actions.
 */
public interface Instruction {

    InstructionType getInstructionType();
}
