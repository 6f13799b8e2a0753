package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.DscpDTO;

/**
 *  Interface for BestEffort updates
 *
 */
public interface BEService {
    
    /**
     * Initialize the BestEffort update with DSCP value
     * @param dscpValue
     */
    public void configureDscpValues(DscpDTO dscpValue);

}
