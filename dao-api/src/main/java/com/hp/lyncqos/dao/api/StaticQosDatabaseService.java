/*
 * Declares storage for static QoS policies, their statuses and per-dpid policy records. Policies
 * are deleted by name, a status is updated by policy name and dpid, and per-dpid status is looked
 * up by an app name.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;

import java.util.List;

public interface StaticQosDatabaseService {
	
	void addStaticQosPolicy(StaticQosPolicy qosPolicy) throws Exception;
	List<StaticQosPolicy> getAllStaticQosPolicy() throws Exception;
	void deleteStaticQosPolicy(String qosPolicyName) throws Exception;
	
	void addUpdateStaticQosPolicyStatus(StaticQosPolicyStatusDTO qosPolicyStatus) throws Exception;
	List<StaticQosPolicyStatusDTO> getAllStaticQosPolicyStatus() throws Exception;
	
	void addStaticQosPolicyPerDpid(StaticQosPolicyPerDpidDTO staticQosPolicyPerDpidDTO) throws Exception;

	void updateQosPolicyStatusForDpid(String qosPolicyName, String dpid, String qosPolicyStatus) throws Exception;
	
	void deleteAllStaticQosPolicyExceptConfig() throws Exception;
	
	List<StaticQosPolicyPerDpidDTO> getStaticQosPolicyStatusPerDpid(String appName) throws Exception;
	
	/**
	 * The caller passes in the policy list along with the dpid to remove from it.
	 */
	void deleteDpidFromAllPolicies(List<StaticQosPolicy> policies, String dpid) throws Exception;
}
