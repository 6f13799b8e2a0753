package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.QoEStatsDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionTableDTO;

import java.util.List;
import java.util.Map;

/**
 * Query the call data from the lync client registrar and get the switches
 * 
 */
public interface LyncTopologyService {

    /**
     * getSessionsByEndPoints
     * description: get the details of the switches and call data by caller/callee sip uri and username
     * @return A list of dto objects containing switch info and call details 
     */
    public List<SessionTableDTO> getSessionsByEndPoints(String callerIpAddr, String calleeIpAddr,
            String callerSipUri, String calleeSipUri, String callerSipId,
            String calleeSipId,
            SessionCriteriaDTO sessionCriteria);

    /**
     * getQoEStatsBySwitch
     * description: Get QoE stats for the queried datapath
     */
    public List<QoEStatsDTO> getQoEStatsBySwitch(String dpid, SessionCriteriaDTO sessionCriteria, int startIndex, int pageSize, long qoeTimeWindow );

    /**
     * getQoEStatsForAllSwitches
     * description: get switch details
     * @return A list of dto objects containing switch info 
     */
    public Map<String, List<QoEStatsDTO>> getQoEStatsForAllSwitches(SessionCriteriaDTO sessionCriteria, int startIndex, int pageSize, long qoeTimeWindow, String switches);
    
    /**
     * addDpidSession
     * description : Updates the session/location for the corresponding switch(dpid)
     */
    public void addDpidSession(String sessionId, String dpid, String location);
    
    /**
     * saveNodeLocation
     * description : Save the node location
     */
    public void saveNodeLocation(String ip, String location);
    
    /**
     * getNodeLocation
     * description : Get the location from node (registrar/gateway)
     */
    public String getNodeLocation(String ip);
    
}
