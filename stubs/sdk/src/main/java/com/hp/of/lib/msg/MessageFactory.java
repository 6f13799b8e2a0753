// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/**
 * Makes OpenFlow messages. This stand-in makes FLOW_MOD messages only.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    /** A new {@link OfmMutableFlowMod} with command ADD. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type) {
        return create(pv, type, FlowModCommand.ADD);
    }

    /** A new {@link OfmMutableFlowMod} with the given command. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type,
                                         FlowModCommand command) {
        if (type != MessageType.FLOW_MOD)
            throw new IllegalArgumentException("Cannot create message of type " + type);
        if (pv == null)
            throw new IllegalArgumentException("Null protocol version");
        return new OfmMutableFlowMod(pv, command);
    }

    /** An immutable copy ({@link OfmFlowMod}) of the given flow mod. */
    public static OpenflowMessage copy(OpenflowMessage msg) {
        if (!(msg instanceof OfmFlowMod))
            throw new IllegalArgumentException("Cannot copy " + msg);
        return new OfmFlowMod((OfmFlowMod) msg);
    }
}
