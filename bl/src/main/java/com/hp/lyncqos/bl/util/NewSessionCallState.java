/*
 * Picks the next call-admission state for a newly received session by looking for a companion
 * session of the same call. The session id, media type and query service are taken from the policy
 * once, at construction. Only checkForExistingSessions acts: an audio session looks up the call's
 * video session, and a video session looks up the audio one. If a companion is found, the handler
 * moves to its existing-session state and records the companion's type; otherwise it moves to the
 * consume-bandwidth state. The other step methods are no-ops.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.bl.CallAdmissionHandler;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * New Session State
 */
public class NewSessionCallState implements CACCallState {
     /**
     * Media separator used in session ID generation
     */
    private static final String MEDIA_SEPERATOR = "_";
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory
        .getLogger(NewSessionCallState.class);
    /**
     * Call handler instance
     */
    CallAdmissionHandler callHandler;
    /**
     * Call Admission policy
     */
    CallAdmissionPolicy policy;
    /**
     * Session Id of the newly received session
     */
    private final String sessionId;
    /**
     * Type of the session to be processed..
     */
    private final SessionMediaType currentSessionMediaType;
    /**
     * Query service
     */
    private final SessionQueryService queryService;

    /**
     * New Session Constructor
     * @param callHandler call handler whose state is updated
     * @param policy policy supplying the session id, type and query service
     */
    public NewSessionCallState(final CallAdmissionHandler callHandler,
        final CallAdmissionPolicy policy) {
        this.callHandler = callHandler;
        this.queryService = policy.getSessionQueryService();
        this.sessionId = policy.getSessionId();
        this.currentSessionMediaType = policy.getType();
    }

    @Override
    public void checkForExistingSessions() {
        LOGGER.debug("New session state, checking for new sessions");

        LOGGER.debug("New session state, is type null ??? [{}]",
            null == currentSessionMediaType);
        // A null id or an application-sharing session skips the lookup and goes straight to
        // bandwidth consumption, charged as application sharing.
        if (null != sessionId &&
            !currentSessionMediaType.equals(SessionMediaType.APPLICATION_SHARING)) {

            // The call id is the text before the first underscore, so "call1_x" gives "call1".
            String callId = sessionId.split("_")[0];
            LOGGER.debug("call id to be processed [{}]", callId);

            // Stays NONE for any type other than audio or video, so the lookup then targets the
            // call's NONE id.
            SessionMediaType typeToCheck = SessionMediaType.NONE;

            if (currentSessionMediaType.equals(SessionMediaType.VIDEO)) {
                typeToCheck = SessionMediaType.AUDIO;
            }

            if (currentSessionMediaType.equals(SessionMediaType.AUDIO)) {
                typeToCheck = SessionMediaType.VIDEO;
            }

            LOGGER.debug("Type to be checked [{}]", typeToCheck);

            // Builds the companion id in the same callId + "_" + type layout that the split above
            // relies on.
            String sessionIdToCheck = callId + "_" + typeToCheck.getValue();

            Session sessionToCheck = null;
            // A failed lookup is only logged; sessionToCheck stays null, and the flow continues as
            // if no companion session existed.
            try {
                sessionToCheck = queryService.getSessionsbById(sessionIdToCheck);
            } catch (Exception ex) {
                LOGGER.error("Exception :{} getting Session by ID {}"
                    + " -- New Session State", ex.getMessage(), sessionIdToCheck);
            }

            if (null != sessionToCheck) {
                // Companion found: switch to the existing-session state and record the companion's
                // media type and presence on the handler.
                callHandler.setCurrentCallState(callHandler.getExistingSessionState());
                callHandler.setExistingSessionMediaType(SessionMediaType.
                    getEnum(sessionToCheck.getType()));
                callHandler.setHasExistingSession(true);
            } else {
                LOGGER.info("Transistioning from New Session State"
                    + " to Consume Bandwidth State");
                // No companion: bandwidth is charged to this session's own media type.
                callHandler.setCurrentCallState(callHandler.getConsumBandwidthState());
                callHandler.setConsumedBWType(currentSessionMediaType);
            }

        } else {
            callHandler.setCurrentCallState(callHandler.getConsumBandwidthState());
            callHandler.setConsumedBWType(SessionMediaType.APPLICATION_SHARING);
        }

    }

    @Override
    public void handleOngoingAudioSession() {

    }

    @Override
    public void consumeBandwidthOrCount() {

    }

    @Override
    public boolean canPrioritze() {
        // A new session is never prioritized from this state.
        return false;
    }

    @Override
    public void hasOngoingAudioSession() {
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
