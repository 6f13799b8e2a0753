package com.hp.lyncqos.model.dto;

/**
 * Whether programming of a static QoS policy has finished: finished is 1 when done and 0 while
 * the flows are still being pushed.
 */
public class StaticQosPolicyStatusDTO {
	private String appName;
	private Integer finished;

	public StaticQosPolicyStatusDTO() {
	}

	/**
	 * Stores finished as 1 (true) or 0 (false).
	 */
	public StaticQosPolicyStatusDTO(String appName, boolean finished) {
		this.appName = appName;
		this.finished = finished ? 1 : 0;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Integer getFinished() {
		return finished;
	}

	public void setFinished(Integer finished) {
		this.finished = finished;
	}
}
