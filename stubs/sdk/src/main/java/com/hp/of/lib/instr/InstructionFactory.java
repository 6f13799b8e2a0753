// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;

/**
 * Makes instructions.
 */
public final class InstructionFactory {

    private InstructionFactory() {
    }

    /** A new, empty action-carrying instruction of the given type (APPLY_ACTIONS). */
    public static InstrMutableAction createMutableInstruction(ProtocolVersion pv,
                                                              InstructionType type) {
        if (type == null)
            throw new IllegalArgumentException("Null instruction type");
        return new BasicInstruction.Mutable(type);
    }
}
