package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Flow;

import java.util.List;

/**
 *  Notify the preempted flow information
 * 
 */
public interface PreemptedFlowListener {
    
     /**
     * preempted flow notifications
     * @param flow information
     */
    public void onFlowsPreempted(List<Flow> flow);
    
}
