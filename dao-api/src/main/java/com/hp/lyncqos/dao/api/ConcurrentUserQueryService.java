/*
 * Declares adding a concurrent-user record, with a boolean result, and listing all such records.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.ConcurrentUserDTO;

import java.util.List;

public interface ConcurrentUserQueryService {
	
	boolean addConcurrentUser(ConcurrentUserDTO dto);
	List<ConcurrentUserDTO> getConcurrentUsers();
	
}
