package com.hp.lyncqos.model.dto;

/**
 * Mutable holder pairing a user URI with a session count; setters store values unchecked.
 */
public class ActiveUserDTO {
	private String uri;
	private int sessioncount;
	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}
	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}
	/**
	 * @return the sessioncount
	 */
	public int getSessioncount() {
		return sessioncount;
	}
	/**
	 * @param sessioncount the sessioncount to set
	 */
	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}
}
