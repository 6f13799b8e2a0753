package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Gateway;
import com.hp.lyncqos.model.dto.GatewayRegistrationError;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * Register the Gateways
 *
 */
public interface GatewayRegistrationService {
    
	/**
	 * Registration reports failures as a list of errors rather than by throwing. Unregister
	 * reports only one overall boolean.
	 */
	public List<GatewayRegistrationError> register(List<Gateway> gateways);
	
	public boolean unregister(List<Gateway> gateways);

    /**
     * Get the gateway with the ip address
     * @param ipAddress - gateway ip
     * @return - the gateway with the matching ip address
     */
    public Gateway getGatewayByIpAddress(IpAddress ipAddress, boolean caching ) throws Exception;
    
    /**
     * get all the gateways
     * @return - list of gateways
     */
    public List<Gateway> getAllGateways(boolean caching ) throws Exception;

}
