/*
 * Carries one server's IP address and status as mutable fields. toString prints both fields and
 * shows null for either one that is unset.
 */
package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;

public class LyncServerDTO implements Distributable, Serializable {
	/**
	 * Fixed serialVersionUID; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3503016578503065190L;
	private String ipAddress;
	private LyncServerStatus status;

	@Override
	public String toString() {
		return "LyncServerDTO [ipAddress=" + ipAddress + ", status=" + status
				+ "]";
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public LyncServerStatus getStatus() {
		return status;
	}

	public void setStatus(LyncServerStatus status) {
		this.status = status;
	}
}
