/*
 * Plain holder of one event log entry's time, severity, text, area and controller id, with a
 * getter and a setter for each field and no checks.
 */
package com.hp.lyncqos.model.dto;

/**
 * One event log entry. time is in epoch milliseconds.
 */
public class EventLogDTO {
	/**
	 * Boxed, so an entry whose time was never set holds null rather than 0.
	 */
	private Long time;
	private EventLogSeverity level;
	private String message;
	private EventLogArea area;
	private String controllerId;

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public EventLogSeverity getLevel() {
		return level;
	}

	public void setLevel(EventLogSeverity level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public EventLogArea getArea() {
		return area;
	}

	public void setArea(EventLogArea area) {
		this.area = area;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}
}
