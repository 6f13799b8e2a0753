/*
 * Declares listing user groups, adding or updating one with a boolean result, and deleting one by
 * DTO.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.UserGroupDTO;

import java.util.List;

public interface UserGroupDatabaseService {
	List<UserGroupDTO> getUserGroups() throws Exception;
	boolean addOrUpdateUserGroup(UserGroupDTO userGroup) throws Exception;
	void deleteUserGroup(UserGroupDTO userGroup) throws Exception;
}
