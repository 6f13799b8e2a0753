// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

/**
 * Makes matches.
 */
public final class MatchFactory {

    private MatchFactory() {
    }

    /** A new, empty mutable match. */
    public static MutableMatch createMatch(ProtocolVersion pv) {
        return new BasicMatch.Mutable(pv);
    }
}
