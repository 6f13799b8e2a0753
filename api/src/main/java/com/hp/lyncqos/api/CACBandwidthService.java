package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

/**
 * Per-location bandwidth and call count bookkeeping for admission control. Locations are keyed by
 * their name string.
 */
public interface CACBandwidthService {
	

    /**
     * Get sum of current bandwidth used by the regions with in the parent location
     * @param parentLocation - name of the location
     * @return
     */
	double getUtilizedBandwidthForLocation(String parentLocation, SessionMediaType mediaType);

	/**
	 * get total bandwidth used by all media types in this parent location.
	 * @param parentLocation
	 * @return
	 */
	double getUtilizedBandwidthForLocation(String parentLocation);
	
	
	/**
	 * Get sum of bandwidth allocated to the regions with in the parent location
	 * @param parentLocation - name of the location
	 * @return
	 */
	double getAllocatedBandwidthForLocation( String parentLocation, SessionMediaType mediaType);
	
	/**
	 * Admission mode configured for the named location. The bandwidth and count methods below are
	 * its two measures.
	 */
	BandwidthTemplateDTO.CACMode getCACModeForLocation(String parentLocation);
	
	double getWanBandwidthForLocation(String parentLocation);
	
	/**
	 * The overload without a media type counts across every media type, matching
	 * getUtilizedBandwidthForLocation(String).
	 */
	double getUtilizedCountForLocation(String locationName);

	double getUtilizedCountForLocation(String locationName, SessionMediaType mediaType);
	
	double getAllocatedCountForLocation(String locationName, SessionMediaType mediaType);

    /**
     * This method will be responsible for returning the learned share bandwidth between the
     * Endpoints
     * @param sourceIp - source ip address
     * @param destIp - destination ip address
     * @return - the average bandwidth allocated/shared on the path between end points
     */
    double getLearnedAppShareBWBetweenLocations(IpAddress sourceIp, IpAddress destIp);
    
    /**
     * This method will calculates the exponential rolling average between the bandwidth
     * present in the database and the bandwidth passed between the two endpoints
     * @param sourceIp - source ip address
     * @param destIp - destination ip address
     * @param bandwidth - bandwidth allocated/shared on the path
     */
    void updateLearnedAppShareBW(IpAddress sourceIp, IpAddress destIp, double bandwidth);
    
    
    /**
     * Delete the location name and removes the corresponding db entries.
     */
    public void deleteLocation(String location);
    
    
    /**
     * Counterpart of deleteLocation; both work on the location name only.
     */
    public void addLocation(String locationName);
    
    /**
     * Check, consume and reclaim take the same name, media type and amount. Callers should reclaim
     * exactly what they consumed so the totals balance.
     */
    public boolean isBandwidthOrCountAvailable(String locationName, SessionMediaType mediaType, double bw);
    
    public void consumeBandwidthOrCountAvailable(String locationName, SessionMediaType mediaType, double bw);

    public void reclaimBandwidthOrCountAvailable(String locationName, SessionMediaType mediaType, double bw);

    /**
     *
     * HA: clear the cache.
     */
    public void clearCACMaps();



}
