package com.hp.lyncqos.model.dto;

import java.util.List;

/**
 * Criteria of a session query. Times are epoch milliseconds. Every field starts null, and a null
 * field means no restriction on it; the lists are kept by reference.
 */
public class SessionCriteriaDTO {
	private Long beginAt;
	private Long endAt;
	private List<String> mediaTypes;
	private Integer limit;
	private String state;
	private String sessionId;
	private List<String> sessionIds;
	private List<SessionQoe> qoeStatus;
	private Long startedBefore;
	private Long endAfter;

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

	public List<String> getMediaTypes() {
		return mediaTypes;
	}

	public void setMediaTypes(List<String> mediaTypes) {
		this.mediaTypes = mediaTypes;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSessionId() {
		return sessionId;
	}

	public List<String> getSessionIds() {
		return sessionIds;
	}

	public List<SessionQoe> getQoeStatus() {
		return qoeStatus;
	}

	public void setQoeStatus(List<SessionQoe> qoeStatus) {
		this.qoeStatus = qoeStatus;
	}

	public Long getStartedBefore() {
		return startedBefore;
	}

	public Long getEndAfter() {
		return endAfter;
	}
}
