/*
 * Call-admission state reached when a call already has an audio session: it tries to move that
 * session's bandwidth from the audio count to the video count at the source address's location.
 * handleOngoingAudioSession does all the work; the other transitions are no-ops and canPrioritze
 * returns false.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.bl.CallAdmissionHandler;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleExisitingAudioSessionState implements CACCallState {

    private static final String MEDIA_SEPERATOR = "_";
    private static final Logger LOGGER = LoggerFactory.getLogger(HandleExisitingAudioSessionState.class);   

    String           sessionId;
    IpAddress        srcIp;
    IpAddress        dstIp;
    CACBandwidthService cacBWSvc;
    SessionBandwidthService sessionBWSvc;
    CallAdmissionHandler callHandler;
    CallAdmissionPolicy policy;

    public HandleExisitingAudioSessionState(CallAdmissionHandler callHandler, CallAdmissionPolicy policy) {
        this.sessionId = policy.getSessionId();
        this.srcIp = policy.getSourceIp();
        this.dstIp = policy.getDestinationIp();
        this.cacBWSvc = policy.getCacBWService();
        this.sessionBWSvc = policy.getSessionBWSvc();
        this.callHandler = callHandler;
        this.policy  = policy;
    }

    @Override
    public void checkForExistingSessions() {

    }

    @Override
    public void hasOngoingAudioSession() {

    }

    @Override
    public void handleOngoingAudioSession() {

        // The next state and the VIDEO type are set before the check, so the handler moves on to
        // the bandwidth state whether or not the upgrade happens.
        this.callHandler.setCurrentCallState(this.callHandler.getConsumBandwidthState());
        this.callHandler.setConsumedBWType(SessionMediaType.VIDEO);

        // Derives the audio session id from the call id prefix: sessionId "c7_video" gives "c7",
        // then "c7_" plus the string form of AUDIO; an id without "_" is used whole as the prefix.
        String audioCallId = this.sessionId.split(MEDIA_SEPERATOR)[0];
        String audioSessId = audioCallId + MEDIA_SEPERATOR + SessionMediaType.AUDIO;

        // The audio session's average bandwidth between the two addresses is the amount that is
        // checked, reclaimed and consumed.
        double bandwidth = this.sessionBWSvc.getAvgBandwithForSession(audioSessId, srcIp, dstIp);
        String location = this.policy.getLocation(this.srcIp);
        boolean canPrioritize = this.cacBWSvc.isBandwidthOrCountAvailable(location,  
                SessionMediaType.VIDEO, bandwidth);

        // When VIDEO has room, that amount is returned to the AUDIO count and taken from the VIDEO
        // count, then the audio session id is recorded as VIDEO with that bandwidth and 0.0.
        if (canPrioritize) {
            this.cacBWSvc.reclaimBandwidthOrCountAvailable(location, SessionMediaType.AUDIO, bandwidth);
            this.cacBWSvc.consumeBandwidthOrCountAvailable(location, SessionMediaType.VIDEO, bandwidth);
            LOGGER.info("Session [{}] srcIP[{}] dstIp [{}] to Video", audioSessId, 
                    srcIp.toShortString(), dstIp.toShortString());
            this.sessionBWSvc.addSessionBandwidth(audioSessId, srcIp, dstIp, SessionMediaType.VIDEO, bandwidth, 0.0);
        }
    }

    @Override
    public void consumeBandwidthOrCount() {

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
