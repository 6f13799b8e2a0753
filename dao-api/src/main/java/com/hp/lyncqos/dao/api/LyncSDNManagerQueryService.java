/*
 * Declares adding, listing, updating and deleting SDN manager entries, all as LyncServerDTO, with
 * no checked exceptions.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.LyncServerDTO;

import java.util.List;

public interface LyncSDNManagerQueryService {

	boolean addSDNManager(LyncServerDTO lyncserver);

	List<LyncServerDTO> getAllSDNManager();

	boolean udateSDNManager(LyncServerDTO lyncserver);

	boolean deleteSDNManager(LyncServerDTO lyncServer);

}
