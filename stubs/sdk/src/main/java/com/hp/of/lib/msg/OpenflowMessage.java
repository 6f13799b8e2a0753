// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/**
 * An OpenFlow message. Cast it to the class of its type ({@link OfmFlowMod},
 * {@link OfmFlowRemoved}, {@link OfmError}).
 */
public interface OpenflowMessage {

    ProtocolVersion getVersion();

    MessageType getType();

    /** A multi-line description of the message. */
    String toDebugString();
}
