package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;
import java.util.Map;

/**
 * The sessions of one datapath, keyed by session id. The setter keeps the caller's map
 * reference, so the map must be serializable (e.g. HashMap) for the instance to be distributed.
 */
public class SessionsForDpId implements Distributable, Serializable {
	private static final long serialVersionUID = -3979418608621862491L;
	private Map<String, SessionForDpIdInfo> sessionDetailsMap;

	public Map<String, SessionForDpIdInfo> getSessionDetailsMap() {
		return sessionDetailsMap;
	}

	public void setSessionDetailsMap(Map<String, SessionForDpIdInfo> sessionDetailsMap) {
		this.sessionDetailsMap = sessionDetailsMap;
	}
}
