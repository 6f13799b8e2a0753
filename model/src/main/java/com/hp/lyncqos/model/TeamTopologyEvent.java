/*
 * A mutable, serializable event that carries a session id, source and destination dpid strings,
 * and a Type. The constructor sets all four fields, and each field has its own getter and setter.
 */
package com.hp.lyncqos.model;

import com.hp.api.Distributable;

import java.io.Serializable;

public class TeamTopologyEvent implements Distributable, Serializable {

	/**
	 * The serialized form stays compatible only while this fixed serialVersionUID is left
	 * unchanged.
	 */
	private static final long serialVersionUID = -545166886161971228L;
	private String sessionId;
    private String srcDpid;
    private String destDpid;
    private Type type;

    public enum Type {
        ADD, UNKNOWN
    }

    public TeamTopologyEvent(String sessionId, String srcDpid, String destDpid, Type type) {
        this.sessionId = sessionId;
        this.srcDpid = srcDpid;
        this.destDpid = destDpid;
        this.type = type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSrcDpid() {
        return srcDpid;
    }

    public void setSrcDpid(String srcDpid) {
        this.srcDpid = srcDpid;
    }

    public String getDestDpid() {
        return destDpid;
    }

    public void setDestDpid(String destDpid) {
        this.destDpid = destDpid;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
