package com.hp.lyncqos.api;

import com.hp.lyncqos.model.QoSPolicy;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;

import java.util.List;

/**
 *  CRUD operations of the DSCP and media type to TOS mapping
 *  
 */
public interface QosService {
    
    /**
     * To update the DSCp value for a given Media type
     * @param dscp- accepts the media type and the corresponding DSCP value
     * @return - Updated dscp
     */
    public DscpDTO updateDSCPConfiguration(DscpDTO dscp) throws Exception;

    /**
     * To get all the DSCP configured for the media types
     * @return - list of DSCP configuration
     */
    public List<DscpDTO> getAllDSCP() throws Exception;
    
    /**
     * Create the QoS bandwidth in the switches for a lync call 
     * @param policy - QoS policy information
     * @param fromURI - caller (from) URI of the session
     * @param mediaType - media type of the session
     * @param bandwidth - allocated bandwidth
     * @param failover  - boolean to check if this is a failover or not
     * @return - flows installed on the datapath
     */
    public List<FlowDTO> applyQoS( QoSPolicy policy, String fromURI, String mediaType, double bandwidth, boolean failover) throws Exception;
    
    /**
     * Remove the QoS bandwidth in the switches for a lync call 
     * @param policy - QoS policy information
     */
    
    void disableQoS(QoSPolicy policy, SessionMediaType mediaType);

    /**
     * throwNotFound chooses whether a missing DSCP mapping for the media type raises an exception.
     */
    public DscpDTO findDSCPByMediaType(SessionMediaType dscpMediaType, boolean throwNotFound) throws Exception;
    
}
