/*
 * Declares storage of per-session bandwidth records that hold a media type, an average value and
 * an accumulated value, each of which can be read or updated on its own. None of these methods
 * declares a checked exception.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

/**
 * Each bandwidth row is addressed by the session id, from IP and to IP together.
 * Every method takes that same triple.
 */
public interface SessionBandwidthService {
	
	/**
	 * Add sets both bandwidth values at once, while each of the two update methods below changes
	 * only one of them.
	 */
	public boolean addSessionBandwidth(final String sessionId, final IpAddress fromIp, final IpAddress toIp, final SessionMediaType mediaType, final double avgBandwidth, final double accBandwidth);
	
	public boolean updateAvgSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp, double avgBandwidth);
	public boolean updateAccSessionBandwidth(String sessionId, IpAddress fromIp, IpAddress toIp, double accBandwidth);
	public double getAvgBandwithForSession(String sessionId, IpAddress fromIp, IpAddress toIp);
	public double getAccBandwidthForSession(String sessionId, IpAddress fromIp, IpAddress toIp);
	public SessionMediaType getConsumedBandwidthTypeForSession(String sessionId, IpAddress fromIp, IpAddress toIp);
	/**
	 * Unlike the other getters, this one takes a media type as well as the session id and both
	 * IPs.
	 */
	public double getAvgBandwithForSessionMediaType (String sessionId, SessionMediaType mediaType,IpAddress fromIp, IpAddress toIp);
	
	public void deleteSessionBandwidth(final String sessionId, final IpAddress fromIp, final IpAddress toIp);

}
