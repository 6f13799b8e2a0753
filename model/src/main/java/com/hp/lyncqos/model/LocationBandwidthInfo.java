package com.hp.lyncqos.model;

import com.hp.api.Distributable;
import com.hp.lyncqos.model.dto.SessionMediaType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds the bandwidth information for a specific location
 */
public class LocationBandwidthInfo implements Distributable, Serializable {
	/**
	 * Keep this id fixed so serialized instances stay readable across nodes.
	 */
	private static final long serialVersionUID = -8206078976123559986L;

	/**
	 * Name of the location whose bandwidth information is held in this object
	 */
	private final String locationName;

	/**
	 * Map containing bandwidth information on different media types
	 */
	private final Map<SessionMediaType, Double> bwMap;

	/**
	 * Map containing the count of each media type.
	 */
	private final Map<SessionMediaType, Double> countMap;

	/**
	 * Factory - creates a new object with input location name
	 * 
	 * @param locationName
	 *            location name to use
	 * @return new location bandwidth information object
	 */
	public static LocationBandwidthInfo getLocationBandwidthInfo(String locationName) {
		return new LocationBandwidthInfo(locationName);
	}

	/**
	 * Creates a new object with set of default key's one for each media type.
	 * Initially the bandwidth used and usage count, for each of the media type
	 * is set to zero
	 * 
	 * @param locationName
	 *            location name to use
	 */
	private LocationBandwidthInfo(String locationName) {
		this.locationName = locationName;
		// ConcurrentHashMap rejects null keys, so any lookup or update with a null media type
		// throws NullPointerException.
		this.bwMap = new ConcurrentHashMap<SessionMediaType, Double>();
		this.countMap = new ConcurrentHashMap<SessionMediaType, Double>();
		// Preloading zero for every type lets the add and delete methods unbox get() directly. A
		// type with no entry would make that unboxing throw NullPointerException.
		this.initializeBWMap();
		this.initializeCountMap();
	}

	/**
	 * gets location name associated with this object
	 * 
	 * @return location name
	 */
	public String getLocationName() {
		return locationName;
	}

	/**
	 * gets a copy of the bandwidth map for this location
	 * 
	 * @return bandwidth map
	 */
	public Map<SessionMediaType, Double> getBandwidthMap() {
		// don't want other objects to modify the maps
		return new HashMap<SessionMediaType, Double>(bwMap);
	}

	/**
	 * gets a copy of the map containing number of times each media type
	 * bandwidth has been accounted in the bandwidth map.
	 * 
	 * @return map of number of times each session media type bandwidth is
	 *         added.
	 */
	public Map<SessionMediaType, Double> getCountMap() {
		// don't want other objects to modify the maps
		return new HashMap<SessionMediaType, Double>(countMap);
	}

	/**
	 * adds the specific bandwidth (in bits per second) to the bandwidth map for
	 * the media type. It also increments the count for media type in countMap
	 * by 1. The media type must already have an entry in the bandwidth map and
	 * count map.
	 * 
	 * @param type
	 *            Session Media Type for which the bandwidth is to be added
	 * @param bandwidth
	 *            bandwidth (in bits per second) to be added for the session
	 *            media type
	 */

	public void addBandwidthOrCount(SessionMediaType type, double bandwidth) {
		// add the bandwidth
		double oldBW = bwMap.get(type);
		// Each call adds one to the count whatever the bandwidth. For example, starting from 0,
		// adding 64000 leaves bandwidth 64000 and count 1. Counts are doubles but only ever change
		// by whole steps.
		double newBw = oldBW + bandwidth;
		bwMap.put(type, newBw);

		// now increment the count
		double oldCount = countMap.get(type);
		double newCount = oldCount + 1;
		countMap.put(type, newCount);
	}

	/**
	 * deletes the specific bandwidth (in bits per second) from the bandwidth map for the media type as it may have been released. 
	 * It also decrements the count for media type in countMap
	 * by 1. Neither value drops below zero.
	 * The media type must already have an entry in the bandwidth map and count map.
	 * 
	 * @param type
	 *            Session Media Type for which the bandwidth is to be deleted
	 * @param bandwidth
	 *            bandwidth (in bits per second) to be deleted for the
	 *            media type
	 */

	public void deleteBandwidthOrCount(SessionMediaType type, double bandwidth) {
		// first delete the bandwidth
		double oldBW = bwMap.get(type);
		double newBW = oldBW - bandwidth;
		// Bandwidth is clamped at zero. For example, 30000 minus 50000 gives 0, not -20000, so
		// deleting more than was added drops the excess.
		if (newBW < 0) {
			newBW = 0;
		}
		// set back
		bwMap.put(type, newBW);

		// decrement the count as well
		double oldCount = countMap.get(type);
		double newCount = oldCount - 1;
		// The count is clamped the same way, so one delete too many leaves it at 0.
		if (newCount < 0) {
			newCount = 0;
		}
		// update
		countMap.put(type, newCount);
	}

	/**
	 * gets the bandwidth currently utilized for the specific media type in this
	 * location
	 * 
	 * @param type
	 *            Session Media Type for which the bw is needed
	 * 
	 * @return current bandwidth utilized for media type in this location
	 */
	public double getUtilizedBandwidthForMediaType(SessionMediaType type) {

		double bw = 0;

		// A missing entry reads as 0 instead of throwing, unlike addBandwidthOrCount.
		if (null != bwMap.get(type)) {

			bw = bwMap.get(type);
		}

		return bw;

	}

	/**
	 * gets the overall bandwidth utilized for all the mediatype in this
	 * location
	 * 
	 * @return combined bandwidth utilized for all media type in this location
	 */
	public double getUtilizedBandwidth() {

		double totalBW = 0;

		// The sum covers every entry. For example, audio 64000 plus video 500000 plus application
		// sharing 0 gives 564000.
		for (Double bw : bwMap.values()) {
			totalBW += bw;
		}

		return totalBW;
	}

	/**
	 * Gets the current usage count of the specific media type in this location
	 * 
	 * @param type
	 *            Session Media Type for which the count is needed
	 * @return current usage count of the specific media type in this location
	 */
	public double getCountForMediaType(SessionMediaType type) {

		double count = 0;

		if (null != countMap.get(type)) {
			count = countMap.get(type);
		}

		return count;

	}

	/**
	 * gets the combined count of all the media type in this location
	 * 
	 * @return combined count of all the media type in this location
	 */
	public double getTotalCount() {

		double totCount = 0;

		for (Double count : countMap.values()) {
			totCount += count;
		}

		return totCount;

	}

	/**
	 * resets the bandwidth and usage count for a specific media type
	 * 
	 * @param type
	 *            session media type to reset
	 */
	public void resetForMediaType(SessionMediaType type) {
		// put also creates the entry when the type had none, so this can add a key for a type not
		// preloaded.
		bwMap.put(type, 0.0);
		countMap.put(type, 0.0);
	}

	/**
	 * resets the bandwidth and usage count for all the media types
	 */
	public void resetAll() {
		// Only the three preloaded types are zeroed. A key added through resetForMediaType stays
		// with whatever value it holds.
		this.initializeBWMap();
		this.initializeCountMap();
	}

	/**
	 * set zero bandwidth for each media type
	 */
	private void initializeBWMap() {
		bwMap.put(SessionMediaType.AUDIO, 0D);
		bwMap.put(SessionMediaType.VIDEO, 0D);
		bwMap.put(SessionMediaType.APPLICATION_SHARING, 0D);
	}

	/**
	 * set zero count for each media type
	 */
	private void initializeCountMap() {
		countMap.put(SessionMediaType.AUDIO, 0D);
		countMap.put(SessionMediaType.VIDEO, 0D);
		countMap.put(SessionMediaType.APPLICATION_SHARING, 0D);
	}

}
