/*
 * Declares listing LDAP entries, adding or updating one with a boolean result, and deleting one by
 * DTO.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.LdapDTO;

import java.util.List;

public interface LdapDatabaseService {
	List<LdapDTO> getLdaps() throws Exception;
	boolean addOrUpdateLdap(LdapDTO ldap) throws Exception;
	void deleteLdap(LdapDTO ldap) throws Exception;
}
