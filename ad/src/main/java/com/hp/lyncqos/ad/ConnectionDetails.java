package com.hp.lyncqos.ad;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

/**
 * This connection interface must be implemented by the connection handler to push the connection data
 * 
 *
 */
public interface ConnectionDetails {
	
	public String userName();
	
	public String password();
	
	public PortNumber portNumber();
		
	public String domainName();

	/**
	 * A value of 1 selects the AD factory in UserDaoFactory. Other values get no factory.
	 */
	public int dataSourceType();
	
	public IpAddress serverAddress();

	public LdapConnectConfig.AuthType authType();
	
	public boolean sslSupported();
}
