/*
 * A plain holder with no checks: it is filled either through the five-argument constructor or
 * through the no-argument constructor and the setters, so any field may be null and the status is
 * kept as whatever text it was given.
 */
package com.hp.lyncqos.model.dto;

/**
 * The state of one static QoS policy on one datapath. status is the display text of a
 * StaticQosFlowStatus, e.g. "Success".
 */
public class StaticQosPolicyPerDpidDTO {
	private String appName;
	private String deviceName;
	private String dpid;
	/**
	 * Kept as text and never parsed here.
	 */
	private String ipAddress;
	private String status;

	public StaticQosPolicyPerDpidDTO() {
	}

	/**
	 * Stores the five values in the order of the parameters, as given; status is expected to be a
	 * StaticQosFlowStatus text such as "Timeout".
	 */
	public StaticQosPolicyPerDpidDTO(String appName, String deviceName, String dpid,
			String ipAddress, String status) {
		this.appName = appName;
		this.deviceName = deviceName;
		this.dpid = dpid;
		this.ipAddress = ipAddress;
		this.status = status;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDpid() {
		return dpid;
	}

	public void setDpid(String dpid) {
		this.dpid = dpid;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
