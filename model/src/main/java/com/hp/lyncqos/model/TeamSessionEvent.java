package com.hp.lyncqos.model;

import com.hp.api.Distributable;

import java.io.Serializable;

/**
 * Event carrying a session and the action the team members should take for it. It is
 * Serializable, so serialVersionUID must stay the same for already-serialized instances to load.
 */
public class TeamSessionEvent implements Distributable, Serializable {

	private static final long serialVersionUID = 2346933672431899585L;
    private Session session;
    private Type type;

    public enum Type {
        APPLY_QOS, DISABLE_QOS, UPDATE_CALLER_ACTIVE_SESSION, UPDATE_CALLEE_ACTIVE_SESSION, QOE_END_SESSION
    }

    /**
     * No arguments are checked, so either field may be null.
     */
    public TeamSessionEvent(Session session, Type type) {
        this.session = session;
        this.type = type;
    }

    public Session getSession() {
        return session;
    }

    public Type getType() {
        return type;
    }
}
