/*
 * Call-admission state that checks whether the gateway location of the call's source address still
 * has room for the media type chosen by the handler. Only consumeBandwidthOrCount does work: it
 * records the answer on the handler and moves the handler to its result-handling state, while the
 * other transitions are no-ops.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.bl.CallAdmissionHandler;
import com.hp.lyncqos.model.dto.SessionMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumeSessionBandwidthState implements CACCallState{

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumeSessionBandwidthState.class);
    
    private final CallAdmissionHandler callHandler;    
    private final double bandwidth; 
    private final CACBandwidthService cacBWSvc;
    private final String location;
    
    /**
     * Bandwidth, service and location are read from the policy once, at construction.
     */
    public ConsumeSessionBandwidthState(CallAdmissionHandler callHandler, CallAdmissionPolicy policy) {
        this.callHandler = callHandler;
        this.bandwidth = policy.getSessionBandwidth();
        this.cacBWSvc = policy.getCacBWService();
        this.location = policy.getLocation(policy.getSourceIp());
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
        // The media type comes from the handler at call time, so a state that set it earlier, such
        // as VIDEO from the audio-upgrade path, decides which type is checked.
        SessionMediaType toConsumeMediaType = this.callHandler.getConsumedBWType();
        boolean result = this.cacBWSvc.isBandwidthOrCountAvailable(this.location,
                toConsumeMediaType, this.bandwidth);
        this.callHandler.setResult(result);
        this.callHandler.setCurrentCallState(this.callHandler.getHandleResultState());
   }

    @Override
    public boolean canPrioritze() {
        return false;
    }
    
    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
