package com.hp.lyncqos.api;

/**
 *  To create and delete voice and video flows and corresponding OF-flows
 *  
 */
public interface MeterService {
    
}
