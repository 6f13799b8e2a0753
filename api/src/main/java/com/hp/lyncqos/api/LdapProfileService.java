package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.LdapDTO;

import java.util.List;

/**
 *  CRUD operation
 *  
 */
public interface LdapProfileService {
	
	public List<LdapDTO> getLDAPProfiles();
	
	public LdapDTO addLDAPProfile(LdapDTO ldapProfile) throws Exception;
	
	/**
	 * Update takes only a profile name, while add takes the full profile.
	 */
	public LdapDTO updateLDAPProfile(String name) throws Exception;
	
	public void deleteLDAPProfile(String name) throws Exception;

    /**
     * Function to perform validation check for the LDAP profile
     * @param ldapProfile
     * @return - true if able to reach the LDAP
     */
	public boolean isLDAPReachable(LdapDTO ldapProfile);

}
