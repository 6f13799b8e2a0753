/*
 * Holds one session's identifiers, call times, endpoint addresses, switch identifiers and stream
 * quality as a flat row for the QoE details table. Every value is copied once from a Session in
 * the constructor. Only the two switch identifiers can change afterwards, through their setters.
 */
package com.hp.lyncqos.bl.reports;

import com.hp.lyncqos.model.Session;

import lombok.NonNull;

public class SessionReport {
	@NonNull private String sessionId;
	@NonNull private String type;
	@NonNull private Long callStart;
	@NonNull private Long callEnd;
	@NonNull private String fromIP;
	@NonNull private String toIP;
	private String fromDpid;
	private String toDpid;
	@NonNull private String streamquality;
	
	/**
	 * A null session throws NullPointerException at the first getter call. Otherwise each value is
	 * copied as returned, nulls included, with no checks here.
	 */
	public SessionReport(Session session) {
		this.sessionId = session.getSessionId();
		this.type = session.getType();
		this.callStart = session.getCallStart();
		this.callEnd = session.getCallEnd();
		this.fromIP = session.getFromIP();
		this.toIP = session.getToIP();
		this.fromDpid = session.getCallerDpid();
		this.toDpid = session.getCalleeDpid();
		this.streamquality = session.getStreamquality();
	}
	
	@NonNull public String getSessionId() {
		return this.sessionId;
	}

	@NonNull public String getType() {
		return this.type;
	}

	@NonNull public Long getCallStart() {
		return this.callStart;
	}

	@NonNull public Long getCallEnd() {
		return this.callEnd;
	}

	@NonNull public String getFromIP() {
		return this.fromIP;
	}

	@NonNull public String getToIP() {
		return this.toIP;
	}

	public void setFromDpid(String fromDpid) {
		this.fromDpid = fromDpid;
	}
	public String getFromDpid() {
		return this.fromDpid;
	}
	
	public void setToDpid(String toDpid) {
		this.toDpid = toDpid;
	}
	public String getToDpid() {
		return this.toDpid;
	}

	@NonNull public String getStreamquality() {
		return this.streamquality;
	}
}
