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
     * description: get the details of the switches and call data by source/destination host ip, mask and dpid
     * @return A list of dto objects containing switch info and call details 
     */
    public List<SessionTableDTO> getSessionsByEndPoints(String srcHostIp, String srcMask,
            String srcDpId, String dstHostIp, String dstMask,
            String dstDpId,
            SessionCriteriaDTO criteria);

    /**
     * getQoEStatsBySwitch
     * description: Get QoE stats for the queried datapath
     */
    public List<QoEStatsDTO> getQoEStatsBySwitch(String dpid, SessionCriteriaDTO sessionCriteria, int mins, int slots, long start );

    /**
     * getQoEStatsForAllSwitches
     * description: get switch details
     * @return A list of dto objects containing switch info 
     */
    public Map<String, List<QoEStatsDTO>> getQoEStatsForAllSwitches(SessionCriteriaDTO sessionCriteria, int mins, int slots, long start, String locationName);
    
    /**
     * addDpidSession
     * description : Updates the session for the corresponding source/destination switch(dpid)
     */
    public void addDpidSession(String sessionId, String srcDpid, String destDpid);
    
    /**
     * saveNodeLocation
     * description : Save the node location
     */
    public void saveNodeLocation(String location, String userName);
    
    /**
     * getNodeLocation
     * description : Get the node location saved for the user
     */
    public String getNodeLocation(String userName);
    
}
