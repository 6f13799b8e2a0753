/*
 * Declares event log access: a criteria-based query returning matching entries, three shortcuts
 * that create an entry from a message and area, and a method that stores a prepared EventLogDTO.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.EventLogCriteriaDTO;
import com.hp.lyncqos.model.dto.EventLogDTO;

import java.util.List;

public interface EventLogService {

    /**
     * 
     * @param searchCriteria
     * @return - the list of events and its' details
     */
    public List<EventLogDTO> getEventLogs(EventLogCriteriaDTO searchCriteria) throws Exception;

    /**
     * The info, error and warn creators share one signature; the severity comes from which method
     * is called.
     */
    public void createInfoEventLog(String message,EventLogArea area);
    
    public void createErrorEventLog(String message,EventLogArea area);
    
    public void createWarnEventLog(String message, EventLogArea area);
    
    public void createEventLog(EventLogDTO eventLog);
    
}
