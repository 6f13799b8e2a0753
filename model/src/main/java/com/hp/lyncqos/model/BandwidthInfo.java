package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

/**
 * This model class holds information about the bandwidth (traffic) on a media stream
 */
public class BandwidthInfo {
	/**
	 * session id to which this media stream belongs
	 */
	private final String sessionId;
	/**
	 * instant average bandwidth in bits/sec
	 */
	private final double avgBandwidth;
	/**
	 * Accumulative bandwidth in bytes
	 */
	private final double accBandwidth;
	
	/**
	 * Identifies the current mediaType being used
	 */
	private final SessionMediaType consumedBandwidthMediaType;

	/**
	 * source IP address of this media stream
	 */
	private final IpAddress fromIp;

	/**
	 * destination IP address of this media stream
	 */
	private final IpAddress toIp;

	/**
	 * Factory - creates a new object with input params
	 * @param sessionId session id to which this media stream belongs
	 * @param avgBandwidth instant average bandwidth in bits/sec
	 * @param accBandwidth Accumulative bandwidth in bytes
	 * @param consumedType media type being consumed
	 * @param fromIp source IP address of this media stream
	 * @param toIp destination IP address of this media stream
	 * @return new {@link BandwidthInfo} object with input params
	 */
	public static BandwidthInfo get(String sessionId, double avgBandwidth, double accBandwidth,SessionMediaType consumedType, IpAddress fromIp, IpAddress toIp) {
		// The only way to build an instance, since the constructor is private. Nothing is
		// validated, so null ids or addresses pass straight through.
		return new BandwidthInfo(sessionId, avgBandwidth, accBandwidth,consumedType,fromIp, toIp);
	}

	/**
	 * Constructor
	 * @param sessionId session id to which this media stream belongs
	 * @param avgBandwidth instant average bandwidth in bits/sec
	 * @param accBandwidth Accumulative bandwidth in bytes
	 * @param consumedType media type being consumed
	 * @param fromIp source IP address of this media stream
	 * @param toIp destination IP address of this media stream
	 */
	private BandwidthInfo(String sessionId, double avgBandwidth, double accBandwidth,SessionMediaType consumedType, IpAddress fromIp, IpAddress toIp) {
		// All fields are final and there are no setters, so a value cannot change after
		// construction. The IpAddress references are stored as given.
		super();
		this.sessionId = sessionId;
		// The two figures use different units: average in bits/sec, accumulated in bytes. For
		// example, 64000 bits/sec held for one second adds 8000 bytes.
		this.avgBandwidth = avgBandwidth;
		this.accBandwidth = accBandwidth;
		this.consumedBandwidthMediaType=consumedType;
		this.fromIp = fromIp;
		this.toIp = toIp;
	}

	/**
	 * gets the session id to which this media stream belongs
	 * @return session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * gets the instant average bandwidth in bits/sec
	 * @return average bandwidth in bits/sec
	 */
	public double getAvgBandwidth() {
		return avgBandwidth;
	}

	/**
	 * gets Accumulative bandwidth in bytes for the media stream
	 * @return Accumulative bandwidth in bytes
	 */
	public double getAccBandwidth() {
		return accBandwidth;
	}
	/**
	 * Gets the current media type which is forming the majority of the consumed bandwidth.
	 * @return media type
	 */
	public SessionMediaType getConsumedBandwidthMediaType()
	{
		return consumedBandwidthMediaType;
	}

	/**
	 * gets the source IP address of this media stream
	 * @return IP address of source of this media stream
	 */
	public IpAddress getFromIp() {
		return fromIp;
	}

	/**
	 * gets the destination IP address of this media stream
	 * @return IP address of destination of this media stream
	 */
	public IpAddress getToIp() {
		return toIp;
	}

}
