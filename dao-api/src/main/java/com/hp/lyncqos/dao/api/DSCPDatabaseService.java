/*
 * Declares adding, updating, listing and deleting DSCP entries; deletion is keyed by session media
 * type rather than by a whole DTO.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;

import java.util.List;

public interface DSCPDatabaseService {

	void addDSCP(DscpDTO dscp) throws Exception;
	void updateDSCP(DscpDTO dscp) throws Exception;
	List<DscpDTO> getAllDSCP() throws Exception;
	void deleteDSCP(SessionMediaType mediaType) throws Exception;

}
