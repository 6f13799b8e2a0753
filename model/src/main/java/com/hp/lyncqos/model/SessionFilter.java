/*
 * Holds one optional condition per session attribute, so that a query can combine a single id, a
 * set of ids, time bounds, media types, a numeric state range, quality-of-experience values, and
 * connection and VPN types. It only stores and returns these conditions and does no matching
 * itself. SessionFilterFactory fills it from a SessionCriteriaDTO and leaves a field null when
 * that criterion was absent, so any code that reads a filter must allow each getter to return
 * null.
 */
package com.hp.lyncqos.model;

import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.VPNType;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;
import com.hp.util.filter.SetCondition;

public class SessionFilter {
	
	/**
	 * Exact match on one session id. The factory sets this next to sessionIdsCondition, not
	 * instead of it, so both may be present at once.
	 */
	private EqualityCondition<String> sessionIdCondition;
	private SetCondition<String> sessionIdsCondition;
	/**
	 * From the factory this is the interval from beginAt onward, closed at beginAt.
	 * callEndCondition below is its mirror: everything up to and including endAt.
	 */
	private IntervalCondition<Long> callStartCondition;
	private IntervalCondition<Long> callEndCondition;
	/**
	 * This bound runs from minus infinity up to its value, inclusive. endAfterCondition runs the
	 * other way, from its value upward.
	 */
	private IntervalCondition<Long> startedBeforeCondition;
	private IntervalCondition<Long> endAfterCondition;
	private SetCondition<String> mediaTypeCondition;
	/**
	 * A range over a Long state value, not a set. The factory maps "active" to values below 1 and
	 * "inactive" to values above 0.
	 */
	private IntervalCondition<Long> stateCondition;
	private SetCondition<SessionQoe> sessionQoeCondition;
	/**
	 * createSessionFilter does not fill the four connection and VPN conditions. A caller must set
	 * them directly with the setters below.
	 */
	private EqualityCondition<ConnectionType> srcConnTypeCondition;
	private EqualityCondition<ConnectionType> dstConnTypeCondition;
	private EqualityCondition<VPNType> srcOnVpnCondition;
	private EqualityCondition<VPNType> dstOnVpnCondition;
	
	public EqualityCondition<String> getSessionIdCondition() {
		return sessionIdCondition;
	}
	
	public void setSessionIdCondition(EqualityCondition<String> sessionIdCondition) {
		this.sessionIdCondition = sessionIdCondition;
	}
	
	public SetCondition<String> getSessionIdsCondition() {
		return sessionIdsCondition;
	}

	public void setSessionIdsCondition(SetCondition<String> sessionIdsCondition) {
		this.sessionIdsCondition = sessionIdsCondition;
	}

	public IntervalCondition<Long> getCallStartCondition() {
		return callStartCondition;
	}
	
	public void setCallStartCondition(IntervalCondition<Long> callStartCondition) {
		this.callStartCondition = callStartCondition;
	}
	
	public IntervalCondition<Long> getCallEndCondition() {
		return callEndCondition;
	}
	
	public void setCallEndCondition(IntervalCondition<Long> callEndCondition) {
		this.callEndCondition = callEndCondition;
	}
	
	public IntervalCondition<Long> getStartedBeforeCondition() {
		return startedBeforeCondition;
	}

	public void setStartedBeforeCondition(IntervalCondition<Long> startedBeforeCondition) {
		this.startedBeforeCondition = startedBeforeCondition;
	}

	public IntervalCondition<Long> getEndAfterCondition() {
		return endAfterCondition;
	}

	public void setEndAfterCondition(IntervalCondition<Long> endAfterCondition) {
		this.endAfterCondition = endAfterCondition;
	}

	public SetCondition<String> getMediaTypeCondition() {
		return mediaTypeCondition;
	}
	
	public void setMediaTypeCondition(SetCondition<String> mediaTypeCondition) {
		this.mediaTypeCondition = mediaTypeCondition;
	}
	
	public IntervalCondition<Long> getStateCondition() {
		return stateCondition;
	}
	
	public void setStateCondition(IntervalCondition<Long> stateCondition) {
		this.stateCondition = stateCondition;
	}
	
	public SetCondition<SessionQoe> getSessionQoeCondition() {
		return sessionQoeCondition;
	}

	public void setSessionQoeCondition(SetCondition<SessionQoe> sessionQoeCondition) {
		this.sessionQoeCondition = sessionQoeCondition;
	}

	public EqualityCondition<ConnectionType> getSrcConnTypeCondition() {
		return srcConnTypeCondition;
	}

	public void setSrcConnTypeCondition(EqualityCondition<ConnectionType> srcConnTypeCondition) {
		this.srcConnTypeCondition = srcConnTypeCondition;
	}

	public EqualityCondition<ConnectionType> getDstConnTypeCondition() {
		return dstConnTypeCondition;
	}

	public void setDstConnTypeCondition(EqualityCondition<ConnectionType> dstConnTypeCondition) {
		this.dstConnTypeCondition = dstConnTypeCondition;
	}

	public EqualityCondition<VPNType> getSrcOnVpnCondition() {
		return srcOnVpnCondition;
	}

	public void setSrcOnVpnCondition(EqualityCondition<VPNType> srcOnVpnCondition) {
		this.srcOnVpnCondition = srcOnVpnCondition;
	}

	public EqualityCondition<VPNType> getDstOnVpnCondition() {
		return dstOnVpnCondition;
	}

	public void setDstOnVpnCondition(EqualityCondition<VPNType> dstOnVpnCondition) {
		this.dstOnVpnCondition = dstOnVpnCondition;
	}

}
