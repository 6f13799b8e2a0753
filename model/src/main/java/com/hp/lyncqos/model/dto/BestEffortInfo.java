package com.hp.lyncqos.model.dto;

/**
 * One best-effort reason of a switch with the number of times it was counted.
 */
public class BestEffortInfo {
	private String dpid;
	private String reason;
	private int count;

	public String getDpid() {
		return dpid;
	}

	public void setDpid(String dpid) {
		this.dpid = dpid;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
