/*
 * Call-admission state that branches on the media type of the session already running for the
 * call. Only hasOngoingAudioSession does work: an existing audio session sends the handler to the
 * audio-upgrade state, and any other type sets VIDEO as the type to consume and sends the handler
 * straight to the bandwidth state.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.bl.CallAdmissionHandler;
import com.hp.lyncqos.model.dto.SessionMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistingSesisonCallState implements CACCallState {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExistingSesisonCallState.class);

    SessionMediaType currentSessionMediaType;
    CallAdmissionHandler callHandler;
    CallAdmissionPolicy policy;

    public ExistingSesisonCallState(CallAdmissionHandler callHandler, CallAdmissionPolicy policy) {
        this.callHandler = callHandler;
        this.policy = policy;
        currentSessionMediaType = policy.getType();
    }

    @Override
    public void checkForExistingSessions() {

    }

    @Override
    public void handleOngoingAudioSession() {

    }

    @Override
    public void consumeBandwidthOrCount() {

    }
    
    @Override
    public boolean canPrioritze() {
       return false;
    }
    
    @Override
    public void hasOngoingAudioSession() {
        // The type is read from the handler at call time and must be non-null, since equals is
        // called on it.
        if (this.callHandler.getExisitingSessionMediaType().equals(SessionMediaType.AUDIO)) {
            this.callHandler.setCurrentCallState(callHandler.getHandleExisitingAudioSessionState());
        } else {
            //existing session is not audio -> consume video bandwidth
            this.callHandler.setConsumedBWType(SessionMediaType.VIDEO);
            this.callHandler.setCurrentCallState(callHandler.getConsumBandwidthState());
        }
    }
    
    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
