package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;

import java.util.List;

/**
 *  CRUD operations of static QoS policies
 *  
 */
public interface StaticQosService {

     /**
     * get all static QoS policies
     * @return - list of static QoS policies
     */
    public List<StaticQosPolicy> getAllStaticQosPolicy() throws Exception;
    
    /**
     * add StaticQosPolicy to local Cache
     * @param policy - static QoS policy information
     * @return - static QoS policies added
     */
    public StaticQosPolicy addStaticQosPolicy(StaticQosPolicy policy) throws Exception;
    
    /**
     * Update the policies and datapath registered or removed in local cache
     * @param policy - static QoS policy information
     * @return - updated static QoS policies
     */
    public StaticQosPolicy updateStaticQosPolicy(StaticQosPolicy policy) throws Exception;
    
    /**
     * delete a policy from local Cache
     * @param policy - static QoS policy information
     */
    public void deleteStaticQosPolicy(String policyName) throws Exception;
    
    /**
     * Get a policy from local cache based on the name
     * @param name of the policy
     * @return return StaticQosPolicy
     */
    public StaticQosPolicy getStaticQosPolicyByName(String name);
    
    /**
     * add a listener to receive policy add/delete/update action
     * @param listener
     */
    public void addListener(StaticQosSettingsEventListener listener);
    
    /**
     * remove the listener
     * @param listener
     */
    public void removeListener(StaticQosSettingsEventListener listener);
    
    /**
     * get all static Qos policies status (based on aggregate result of those associated switches)
     * @return list of policy status obtained from APIC
     */
    public List<StaticQosPolicyStatusDTO> getAllStaticQosPolicyStatus() throws Exception;
    
    /**
     * get all static Qos policies status (per switch)
     * @param policy name
     * @return list of policy status information obtained from APIC (per switch, per tenant)
     */
    public List<StaticQosPolicyPerDpidDTO> getStaticQosPolicyStatusPerDpid(String policyName) throws Exception;
}
