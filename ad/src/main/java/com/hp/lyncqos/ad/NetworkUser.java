package com.hp.lyncqos.ad;

import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * Used to return the user details queried from LDAP 
 * 
 *
 */
public interface NetworkUser {
		
	public String userName();
	
	public String userLoginName();
	
	public String givenName();
	
	public int primaryGroupId();
	
	public String emailAddress();

	public String primaryGroupName();
	
	/**
	 * Carries both the name and the id of the primary group, as filled in by ADUserDao.getUser.
	 */
	public UserGroup primaryGroup();
	
	public Set<IpAddress> getOwnedIps();
}
