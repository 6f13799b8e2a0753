/*
 * Declares adding, listing and deleting Lync server entries, with boolean results for add and
 * delete.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.LyncServerDTO;

import java.util.List;

public interface LyncServerQueryService {
	
	boolean addLyncServer(LyncServerDTO lyncserver);

	List<LyncServerDTO> getAllLyncServers();

	boolean deleteLyncServer(LyncServerDTO lyncServer);
	
	
}
