package com.hp.lyncqos.model.dto;

/**
 * Time range of an event log query, in epoch milliseconds. A bound of 0 means no range.
 */
public class EventLogCriteriaDTO {
	private Long beginAt;
	private Long endAt;

	public Long getBeginAt() {
		return beginAt;
	}

	public void setBeginAt(Long beginAt) {
		this.beginAt = beginAt;
	}

	public Long getEndAt() {
		return endAt;
	}

	public void setEndAt(Long endAt) {
		this.endAt = endAt;
	}
}
