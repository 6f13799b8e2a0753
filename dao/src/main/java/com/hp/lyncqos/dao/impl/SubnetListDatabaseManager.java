/*
 * Publishes SubnetListDao as a Felix SCR component implementing SubnetListDatabaseService, with
 * each method delegating directly to the DAO. Adding and updating call the same upsert, so they
 * behave identically. Because the DAO is built in the constructor, a connection failure there
 * prevents the component from being created.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.SubnetListDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class SubnetListDatabaseManager implements SubnetListDatabaseService
{
	private SubnetListDao subnetListDao;


	/**
	 * Package-private, so code in the same package can supply a keyspace other than the shared
	 * CQLKeyspaceProvider.KEYSPACE.
	 */
	SubnetListDatabaseManager(Keyspace ks) throws ConnectionException {
		subnetListDao = new SubnetListDao(ks);
	}
	
	/**
	 * This no-argument constructor is the one a component framework can call, and it uses the
	 * shared keyspace.
	 */
	public SubnetListDatabaseManager() throws ConnectionException {
		subnetListDao = new SubnetListDao(CQLKeyspaceProvider.KEYSPACE);
	}

	@Override
	public void addSubnetList(SubnetListDTO subnetList) throws Exception {
		subnetListDao.addUpdateSubnetList(subnetList);
		
	}

	/**
	 * This call is the same as addSubnetList, because the DAO writes with a CQL update that
	 * inserts or overwrites.
	 */
	@Override
	public void updateSubnetList(SubnetListDTO subnetList) throws Exception {
		subnetListDao.addUpdateSubnetList(subnetList);
	}

	@Override
	public List<SubnetListDTO> getAllSubnetLists() throws Exception {
		return subnetListDao.getAllSubnetLists();
	}

	@Override
	public void deleteSubnetList(String name) throws Exception {
		subnetListDao.deleteSubnetList(name);
		
	}

}
