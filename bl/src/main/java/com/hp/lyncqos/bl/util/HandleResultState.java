/*
 * A call-admission state whose step methods do nothing; its only effect is canPrioritze, which
 * returns the result already stored on the shared CallAdmissionHandler.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.bl.CallAdmissionHandler;

/**
 * Handle Result State
 */
public class HandleResultState implements CACCallState {

    CallAdmissionHandler callHandler;

    public HandleResultState(CallAdmissionHandler callHandler) {
        this.callHandler = callHandler;
    }

    @Override
    public void checkForExistingSessions() {
    }

    @Override
    public void hasOngoingAudioSession() {
    }

    @Override
    public void handleOngoingAudioSession() {
    }

    @Override
    public void consumeBandwidthOrCount() {
    }

    @Override
    public boolean canPrioritze() {
        // Reads the handler's stored result rather than computing one, so the answer depends on
        // what was set on the handler before this state runs.
        return callHandler.getResult();
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

}
