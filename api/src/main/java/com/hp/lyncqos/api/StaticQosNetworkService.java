package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.of.lib.dt.DataPathId;

/**
 *  CRUD operations of static QoS policies
 *  
 */
public interface StaticQosNetworkService {
    public final static String TCP_PROTOCOL = "TCP";
    /**
     * Cookie set on the static flows so they can be told apart from other flows on the switch.
     */
    public final static int COOKIE = 0xACE5;
    /**
     * In OpenFlow a zero timeout means the flow never expires and stays until it is deleted.
     */
    public final static int NO_TIMEOUT = 0;
    public final static int VEGA_STATIC_FLOW_PRIO = 30010;
    public final static int BARRIER_TIMEOUT = 2000;
    
    
    /**
     * add static flows to datapath registered to this StaticQosPolicy
     * @param StaticQosPolicy 
     */
    void addStaticQosFlows(StaticQosPolicy policy);
    
    /**
     * delete static flows to datapath registered to this StaticQosPolicy
     * @param StaticQosPolicy 
     */
    void deleteStaticQosFlows(StaticQosPolicy policy);
    
    /**
     * add all static flows towards a datapath
     * @param DataPathId 
     */    
    void addStaticQosFlowsOnDataPath(DataPathId dpid);
    
    /**
     * add all static flows
     */
    void addStaticQosFlows();
   
    /**
     * delete all static flows 
     */
    void deleteStaticQosFlows();
    
    /**
     * Removes the datapath from every policy in one call instead of updating each policy
     * separately.
     */
    void deleteDpidFromAllStaticQosPolicies(DataPathId dpid);
    
}
