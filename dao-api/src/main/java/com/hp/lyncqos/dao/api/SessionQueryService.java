/*
 * Declares storage and queries for sessions: add and update, DSCP status updates, and lookups by a
 * string list, call status, criteria, id or time range, plus anonymizing and dropping indexes.
 * Active sessions have their own list, delete and DSCP status calls alongside the plain ones.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;

import java.util.List;

public interface SessionQueryService {

	void createAddSessionQuery(Session session) throws Exception;

	void createpUdateSessionQuery(Session session) throws Exception;
	/**
	 * The plain variants and the active-session variants both take the dpid and switch IP
	 * strings.
	 */
	void updateSessionCallerDSCPStatus(String sessionId, Long startTime, SessionDSCPStatus dscpStatus, String dpid, String switchIp) throws Exception;
	void updateSessionCalleeDSCPStatus(String sessionId, Long startTime, SessionDSCPStatus dscpStatus, String dpid, String switchIp) throws Exception;
	void updateActiveSessionCallerDSCPStatus(String sessionId, Long startTime, SessionDSCPStatus dscpStatus, String dpid, String switchIp) throws Exception;
	void updateActiveSessionCalleeDSCPStatus(String sessionId, Long startTime, SessionDSCPStatus dscpStatus, String dpid, String switchIp) throws Exception;
	
	List<Session> getSessionsIn(List<String> values) throws Exception;
	List<Session> getSessionsByCallStatus(String status) throws Exception;
	List<Session> getSessionsInRangeWithCriteria(SessionCriteriaDTO criteria) throws Exception;
	/**
	 * Returns a single Session for one id, unlike the other lookups, which return lists.
	 */
	Session getSessionsbById(String sessionId) throws Exception;
	List<Session> getAllSessions() throws Exception;
	
	/**
	 * Returns an int, while the settings service's anonymizeData returns a boolean.
	 */
	int anonymizeData() throws Exception;
	
	List<Session> getAllActiveSessions() throws Exception;
	void deleteActiveSession(Session session) throws Exception;
	
	/**
	 * Takes a time range plus an int limit argument.
	 */
	List<Session> getSessionsInTimeRange(long beginTime, long endTime, int limit) throws Exception;

	/**
	 * Unlike most methods here, declares no checked exception.
	 */
	void dropIndexes();

}
