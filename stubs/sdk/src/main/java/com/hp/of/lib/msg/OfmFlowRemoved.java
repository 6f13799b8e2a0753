// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.match.Match;

/**
 * A FLOW_REMOVED message: a datapath removed a flow entry that had SEND_FLOW_REM set.
 * Immutable.
 */
public class OfmFlowRemoved implements OpenflowMessage {

    private final ProtocolVersion version;
    private final Match match;
    private final long cookie;
    private final FlowRemovedReason reason;

    public OfmFlowRemoved(ProtocolVersion version, Match match, long cookie,
                          FlowRemovedReason reason) {
        this.version = version;
        this.match = match;
        this.cookie = cookie;
        this.reason = reason;
    }

    @Override
    public ProtocolVersion getVersion() {
        return version;
    }

    @Override
    public MessageType getType() {
        return MessageType.FLOW_REMOVED;
    }

    /** The removed entry's match. */
    public Match getMatch() {
        return match;
    }

    /** The removed entry's cookie. */
    public long getCookie() {
        return cookie;
    }

    public FlowRemovedReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "OfmFlowRemoved{" + version + " " + reason + " cookie=0x"
                + Long.toHexString(cookie) + " " + match + "}";
    }

    @Override
    public String toDebugString() {
        return "FLOW_REMOVED " + version + "\n  reason: " + reason + "\n  cookie: 0x"
                + Long.toHexString(cookie) + "\n  match: " + match;
    }
}
