package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;

/**
 * A user group and its priority ("default", "high", "medium" or "low"). The fixed
 * serialVersionUID keeps serialized instances readable while the fields stay compatible.
 */
public class UserGroupDTO implements Distributable, Serializable {
	private static final long serialVersionUID = -6171304846694469338L;
	private String name;
	private String priority;

	/**
	 * Used in log output; shows both fields, including null ones.
	 */
	@Override
	public String toString() {
		return "UserGroupDTO [name=" + name + ", priority=" + priority + "]";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
