// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.mp;

import com.hp.of.lib.match.Match;

/**
 * The statistics of one flow entry, as a datapath reports them.
 */
public interface MBodyFlowStats {

    long getCookie();

    Match getMatch();

    int getPriority();

    /** How long the entry has been installed, in whole seconds. */
    long getDurationSec();

    int getIdleTimeout();

    int getHardTimeout();

    long getPacketCount();

    long getByteCount();
}
