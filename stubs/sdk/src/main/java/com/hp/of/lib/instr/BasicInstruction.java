// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The action-carrying instruction objects: an immutable one, and the mutable one that
 * {@link InstructionFactory} makes.
 */
class BasicInstruction implements InstrAction {

    private final InstructionType type;
    final List<Action> actions;

    BasicInstruction(InstructionType type, List<Action> actions) {
        this.type = type;
        this.actions = actions;
    }

    @Override
    public InstructionType getInstructionType() {
        return type;
    }

    @Override
    public List<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InstrAction))
            return false;
        InstrAction i = (InstrAction) o;
        return i.getInstructionType() == type && i.getActions().equals(actions);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + actions.hashCode();
    }

    @Override
    public String toString() {
        return type + "" + actions;
    }

    static final class Mutable extends BasicInstruction implements InstrMutableAction {

        Mutable(InstructionType type) {
            super(type, new ArrayList<Action>());
        }

        @Override
        public InstrMutableAction addAction(Action action) {
            if (action == null)
                throw new IllegalArgumentException("Null action");
            actions.add(action);
            return this;
        }

        @Override
        public Instruction toImmutable() {
            return new BasicInstruction(getInstructionType(), new ArrayList<Action>(actions));
        }
    }
}
