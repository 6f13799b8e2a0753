/*
 * Declares listing, adding and deleting session-for-dpid records; deletion takes the whole record
 * rather than a key.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.SessionForDpIdInfo;

import java.util.List;

public interface DatapathSessionDatabaseService {
	
	List<SessionForDpIdInfo> getSessionsForDpids() throws Exception;
	void addDpIdSession(final SessionForDpIdInfo sessionRecord) throws Exception;
	void deleteDpIdSession(final SessionForDpIdInfo sessionRecord) throws Exception;
	
}
