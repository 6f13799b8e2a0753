// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import java.util.EnumSet;
import java.util.Set;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MutableMatch;

/**
 * A FLOW_MOD message being built. Each setter returns this flow mod.
 */
public class OfmMutableFlowMod extends OfmFlowMod {

    OfmMutableFlowMod(ProtocolVersion version, FlowModCommand command) {
        super(version, command);
    }

    public OfmMutableFlowMod command(FlowModCommand command) {
        this.command = command;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public OfmMutableFlowMod idleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public OfmMutableFlowMod priority(int priority) {
        this.priority = priority;
        return this;
    }

    public OfmMutableFlowMod bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutableFlowMod outGroup(GroupId outGroup) {
        this.outGroup = outGroup;
        return this;
    }

    /** Replaces the flags with the given ones. */
    public OfmMutableFlowMod flowModFlags(Set<FlowModFlag> flags) {
        this.flags = flags == null || flags.isEmpty() ? EnumSet.noneOf(FlowModFlag.class)
                : EnumSet.copyOf(flags);
        return this;
    }

    /** Sets the match; a mutable match is stored as an immutable copy. */
    public OfmMutableFlowMod match(Match match) {
        this.match = match instanceof MutableMatch ? ((MutableMatch) match).toImmutable() : match;
        return this;
    }

    /** Appends an instruction; a mutable one is stored as an immutable copy. */
    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        if (instruction == null)
            throw new IllegalArgumentException("Null instruction");
        instructions.add(instruction instanceof InstrMutableAction
                ? ((InstrMutableAction) instruction).toImmutable() : instruction);
        return this;
    }

    /** Appends an action to the flow mod's own action list (OpenFlow 1.0). */
    public OfmMutableFlowMod addAction(Action action) {
        if (action == null)
            throw new IllegalArgumentException("Null action");
        actions.add(action);
        return this;
    }

    /** An immutable copy of this flow mod (an {@link OfmFlowMod}). */
    public OpenflowMessage toImmutable() {
        return new OfmFlowMod(this);
    }

    @Override
    public String toString() {
        return "Mutable" + super.toString();
    }
}
