package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;

/**
 * Session-level admission control between IP pairs. The meta string identifies the session whose
 * consumption is later reclaimed.
 */
public interface CACService {
	
	/**
	 * To get and update the new bandwidth for the session
	 * @param session
	 */
	void updateSessionBandwidth(Session session, double bandwidth);
	

    /**
     * This method will be responsible for returning the learned share bandwidth between the
     * Endpoints
     * @param sourceIp - source ip address
     * @param destIp - destination ip address
     * @return - the average bandwidth allocated/shared between end points
     */
	double getLearnedAppShareBWBetweenLocations(IpAddress sourceIp, IpAddress destIp);


    /** Get the Previously consumed bandwidth for a session ID.
     *
     * @param metaInfo
     * @return
     */
	double getConsumedBandwidthForSession(String metaInfo);
	
	
	/**
	 * to enable the disable the event logging 
	 */
	void enableDisableEventLogging(boolean eventLogging);
	
	
	/**
	 * to check whether events have to be written in the log
	 * 
	 * @return
	 */
	boolean isEventLoggingEnabled() ;
    
    
    /**
     * The result pairs the yes/no answer with the media type to use, which need not equal
     * desiredMediaType.
     */
    public Pair<Boolean, SessionMediaType> isBandwidthAvailable(IpAddress srcIp, IpAddress dstIp, SessionMediaType desiredMediaType, double bandwidth, String meta);
    
    /**
     * Consume records the amount under meta.
     */
    public void consumeBandwidth(IpAddress srcIp, IpAddress dstIp, SessionMediaType selectedMediaType, double bandwidth, String meta);
    
    /**
     * Reclaim takes no amount, so the amount it releases is found through meta. Use the same meta
     * as consume.
     */
    public void reclaimBandwidth(String meta, IpAddress srcIp, IpAddress dstIp);
    
    /**
     * Releases what the given session consumed between the given source and destination IPs when
     * the given location is removed.
     */
    public void reclaimBandwidthOnLocationDelete(String sessionId, IpAddress srcIp, IpAddress dstIp, SubnetListDTO location );

    //CAC Alarming, eventLogging 
    public void eventLogOnExceed(IpAddress ipAddress, SessionMediaType mediaType, double bandwidthRequired);
    
    /**
     *
     * HA: clear the cache.
     */
    public void clearCACMaps();

    public void addLocation(String locationName);
    
    public void deleteLocation(String locationName);

}
