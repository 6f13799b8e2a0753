package com.hp.lyncqos.model.dto;

import java.io.Serializable;

/**
 * A session seen on a datapath, with its media type, caller and priority. It is serialized as
 * part of SessionsForDpId, so serialVersionUID must stay the same for already-serialized
 * instances to load.
 */
public class SessionForDpIdInfo implements Serializable {
	private static final long serialVersionUID = 4961064527446477117L;
	private String datapathId;
	private String mediaType;
	private String sessionId;
	private String caller;
	private String priority;

	public String getDatapathId() {
		return datapathId;
	}

	public void setDatapathId(String datapathId) {
		this.datapathId = datapathId;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
