/*
 * Declares fetching the event logs that match a criteria DTO, and adding one log with a boolean
 * result.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;

import java.util.List;

public interface EventLogDatabaseService {
	List<EventLogDTO> getEventLogs(final EventLogCriteriaDTO eventLogCriteria) throws Exception;
	boolean addEventLog(final EventLogDTO eventLog) throws Exception;
}
