/*
 * Plain holder of an interval's start and end times; both are primitives, so unset bounds read as
 * 0 and nothing checks their order.
 */
package com.hp.lyncqos.model.dto;

/**
 * A time interval in epoch milliseconds.
 */
public class MetricIntervalDTO {
	private long startTime;
	private long endTime;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
