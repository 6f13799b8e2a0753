package com.hp.lyncqos.bl.util;

public interface CACCallState {
    //check for existing session
    void checkForExistingSessions();
    
    //the existing session is audio
    void hasOngoingAudioSession();
    
    //the new request is video
    void handleOngoingAudioSession();
    
    //consume media type bandwidth
    void consumeBandwidthOrCount();
    
    boolean canPrioritze();
}
