package com.hp.lyncqos.model.dto;

/**
 * Counts of best-effort reasons for a switch at a point in time
 *
 */
public class BeReasonsCountDTO {
	/**
	 * Fields have package access, so classes in this package can read and write them without the
	 * setters. Counts start at 0 and dpid at null, and nothing here rejects negative counts.
	 */
	String dpid;// target dpid that to trace
	long timeStamp; // target logging timestamp
	long overGraceLicenseCount; //reason: License Critical or Over License
	long outOfResourcesCount; //reason: switch out of resources
	long unknownHostsCount; //"unknown hosts"
	long cacOverrideCount; //reason: CAC op
	long othersCount; //reason: "ERROR", "PREEMPTED", "HARDPHONE_VLAN"

	public String getDpid() {
		return dpid;
	}
	public void setDpid(String dpid) {
		this.dpid = dpid;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public long getOverGraceLicenseCount() {
		return overGraceLicenseCount;
	}
	public void setOverGraceLicenseCount(long overGraceLicenseCount) {
		this.overGraceLicenseCount = overGraceLicenseCount;
	}
	public long getOutOfResourcesCount() {
		return outOfResourcesCount;
	}
	public void setOutOfResourcesCount(long outOfResourcesCount) {
		this.outOfResourcesCount = outOfResourcesCount;
	}
	public long getUnknownHostsCount() {
		return unknownHostsCount;
	}
	public void setUnknownHostsCount(long unknownHostsCount) {
		this.unknownHostsCount = unknownHostsCount;
	}
	public long getCacOverrideCount() {
		return cacOverrideCount;
	}
	public void setCacOverrideCount(long cacOverrideCount) {
		this.cacOverrideCount = cacOverrideCount;
	}
	public long getOthersCount() {
		return othersCount;
	}
	public void setOthersCount(long othersCount) {
		this.othersCount = othersCount;
	}

}
