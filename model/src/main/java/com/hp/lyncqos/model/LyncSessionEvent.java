package com.hp.lyncqos.model;

/**
 * Model class used for broadcasting when a session starts, ends or its quality is updated
 */
public class LyncSessionEvent {
	/**
	 * Used to indicate the type of Lync Session Event
	 */
	public enum SessionEventType {
		SESSION_START,
		SESSION_END,
		SESSION_QUALITY_UPDATE
	};

	/**
	 * The Lync session
	 */
	private final Session session;
	
	/**
	 * The type of this event
	 */
	private final SessionEventType eventType;
	
	/**
	 * Construct a new event
	 * @param eventType type of the event
	 * @param session the session the event refers to
	 */
	public LyncSessionEvent(SessionEventType eventType, Session session) {
		// Neither argument is checked for null. The event holds the given session reference and
		// never replaces it.
		this.eventType = eventType;
		this.session = session;
	}
	
	public SessionEventType getType() {
		return eventType;
	}

	public Session getSession() {
		return session;
	}
}
