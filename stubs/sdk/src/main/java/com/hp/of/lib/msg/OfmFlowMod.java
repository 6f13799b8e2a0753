// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

/**
 * A FLOW_MOD message. Instances of this class are immutable; {@link OfmMutableFlowMod} (from
 * {@link MessageFactory#create}) builds one. Values never set are null (table id, buffer id,
 * out group, match) or 0; the command defaults to ADD.
 */
public class OfmFlowMod implements OpenflowMessage {

    final ProtocolVersion version;
    FlowModCommand command;
    long cookie;
    TableId tableId;
    int idleTimeout;
    int hardTimeout;
    int priority;
    BufferId bufferId;
    GroupId outGroup;
    Set<FlowModFlag> flags;
    Match match;
    List<Instruction> instructions;
    List<Action> actions;

    /** An empty, modifiable flow mod (for {@link OfmMutableFlowMod}). */
    OfmFlowMod(ProtocolVersion version, FlowModCommand command) {
        this.version = version;
        this.command = command;
        this.flags = EnumSet.noneOf(FlowModFlag.class);
        this.instructions = new ArrayList<Instruction>();
        this.actions = new ArrayList<Action>();
    }

    /** An immutable copy of the given flow mod. */
    OfmFlowMod(OfmFlowMod fm) {
        this.version = fm.version;
        this.command = fm.command;
        this.cookie = fm.cookie;
        this.tableId = fm.tableId;
        this.idleTimeout = fm.idleTimeout;
        this.hardTimeout = fm.hardTimeout;
        this.priority = fm.priority;
        this.bufferId = fm.bufferId;
        this.outGroup = fm.outGroup;
        this.flags = fm.flags.isEmpty() ? Collections.<FlowModFlag>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(fm.flags));
        this.match = fm.match;
        this.instructions = Collections.unmodifiableList(new ArrayList<Instruction>(fm.instructions));
        this.actions = Collections.unmodifiableList(new ArrayList<Action>(fm.actions));
    }

    @Override
    public ProtocolVersion getVersion() {
        return version;
    }

    @Override
    public MessageType getType() {
        return MessageType.FLOW_MOD;
    }

    public FlowModCommand getCommand() {
        return command;
    }

    public long getCookie() {
        return cookie;
    }

    public TableId getTableId() {
        return tableId;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public int getPriority() {
        return priority;
    }

    public BufferId getBufferId() {
        return bufferId;
    }

    public GroupId getOutGroup() {
        return outGroup;
    }

    /** The flags. Not modifiable. */
    public Set<FlowModFlag> getFlags() {
        return Collections.unmodifiableSet(flags);
    }

    public Match getMatch() {
        return match;
    }

    /** The instructions (OpenFlow 1.1 and later). Not modifiable. */
    public List<Instruction> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }

    /** The actions given directly on the flow mod (OpenFlow 1.0). Not modifiable. */
    public List<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public String toString() {
        return "OfmFlowMod{" + version + " " + command + " cookie=0x" + Long.toHexString(cookie)
                + " prio=" + priority + " " + match + "}";
    }

    @Override
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FLOW_MOD ").append(version).append('\n')
          .append("  command: ").append(command).append('\n')
          .append("  cookie: 0x").append(Long.toHexString(cookie)).append('\n')
          .append("  table id: ").append(tableId).append('\n')
          .append("  idle timeout: ").append(idleTimeout).append('\n')
          .append("  hard timeout: ").append(hardTimeout).append('\n')
          .append("  priority: ").append(priority).append('\n')
          .append("  buffer id: ").append(bufferId).append('\n')
          .append("  out group: ").append(outGroup).append('\n')
          .append("  flags: ").append(flags).append('\n')
          .append("  match: ").append(match).append('\n')
          .append("  instructions: ").append(instructions).append('\n')
          .append("  actions: ").append(actions);
        return sb.toString();
    }
}
