package com.hp.lyncqos.dao.api;

import java.util.Set;

public interface DpidSessionDatabaseService {

	// Add the ingress dpid to an ongoing session
	void addIngressDpidSession(final String sessionId, final String dpid) throws Exception;
	
	// Add the egress dpid to an ongoing session
	void addEgressDpidSession(final String sessionId, final String dpid) throws Exception;
	
	// Get the ongoing session for an ingress dpid
	Set<String> getIngressSessionsForDpid(final String dpid) throws Exception;

	// Get the ongoing session for an egress dpid
	Set<String> getEgressSessionsForDpid(final String dpid) throws Exception;
}
