// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.of.lib.dt.QueueId;

/**
 * A SET_QUEUE action.
 */
public interface ActSetQueue extends Action {

    QueueId getQueueId();
}
