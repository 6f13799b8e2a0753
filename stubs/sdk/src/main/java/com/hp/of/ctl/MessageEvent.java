// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

/**
 * A message received from a datapath.
 */
public interface MessageEvent {

    /** The message. */
    OpenflowMessage msg();

    /** The datapath it came from. */
    DataPathId dpid();
}
