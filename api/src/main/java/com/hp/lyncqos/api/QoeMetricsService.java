package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.QoeMetricsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;

import java.util.List;

/**
 * get the QoE details from registrar
 *
 */
public interface QoeMetricsService {

    /**
     * locationName is a single string, not a list, giving the location to filter on.
     */
    public List<QoeMetricsDTO> getQoeMetrics(SessionCriteriaDTO searchCriteria, String locationName ) throws Exception;
    
    public long getPeriod();
    
    /**
     * Ends the session on the switch side and may throw.
     */
    public void endSouthSession(Session session) throws Exception;
    
}
