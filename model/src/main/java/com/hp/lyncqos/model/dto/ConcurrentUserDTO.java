package com.hp.lyncqos.model.dto;

/**
 * Immutable once built. The constructor stores its arguments unchecked, so uid may be null and
 * count negative.
 */
public class ConcurrentUserDTO {
	
	private final String uid;
	private final int count;
	private final long timeStamp;
	
	public ConcurrentUserDTO(String uid, int count, long time) {
		this.uid = uid;
		this.count = count;
		this.timeStamp = time;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * to get the time when the concurrent user was attempted
	 * 
	 * @return timeStamp -> the number of milliseconds since January 1, 1970, 00:00:00 GMT
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
}
