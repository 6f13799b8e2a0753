/*
 * Declares adding, updating, listing and deleting subnet lists; deletion is keyed by the subnet
 * list name.
 */
package com.hp.lyncqos.dao.api;

import com.hp.lyncqos.model.dto.SubnetListDTO;

import java.util.List;

public interface SubnetListDatabaseService {
	void addSubnetList(SubnetListDTO subnetList) throws Exception;
	void updateSubnetList(SubnetListDTO subnetList) throws Exception;
	List<SubnetListDTO> getAllSubnetLists() throws Exception;
	void deleteSubnetList(String subnetListName) throws Exception ;
}
