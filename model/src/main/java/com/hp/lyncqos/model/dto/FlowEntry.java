package com.hp.lyncqos.model.dto;

import com.hp.of.lib.match.Match;

/**
 * Mutable pair of a flow cookie and a match; both start null and the setters accept null.
 */
public class FlowEntry {
	private Long cookie;
	private Match match;

	/**
	 * Gets cookie field
	 *
	 * @return the cookie
	 */
	public Long getCookie(){
		return this.cookie;
	}

	/**
	 * Sets cookie field
	 *
	 * @param newVal the new value
	 */
	public void setCookie(Long newVal){
		this.cookie = newVal;
	}

	/**
	 * Gets match field
	 *
	 * @return the match
	 */
	public Match getMatch(){
		return this.match;
	}

	/**
	 * Sets match field
	 *
	 * @param newVal the new value
	 */
	public void setMatch(Match newVal){
		this.match = newVal;
	}

}
