package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;
import java.util.List;

/**
 * A static QoS policy: an application name and its traffic types. The fixed serialVersionUID
 * keeps serialized instances readable while the fields stay compatible. The setter keeps the
 * caller's list reference, so the list must be serializable (e.g. ArrayList) for the instance to
 * be distributed.
 */
public class StaticQosPolicy implements Distributable, Serializable {
	private static final long serialVersionUID = 6174877778035830235L;
	private String appName;
	private List<StaticQosTrafficType> trafficTypes;

	/**
	 * Used in log output; shows the name and the number of traffic types.
	 */
	@Override
	public String toString() {
		return "StaticQosPolicy [appName=" + appName + ", trafficTypes="
				+ (trafficTypes == null ? null : trafficTypes.size()) + "]";
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public List<StaticQosTrafficType> getTrafficTypes() {
		return trafficTypes;
	}

	public void setTrafficTypes(List<StaticQosTrafficType> trafficTypes) {
		this.trafficTypes = trafficTypes;
	}
}
