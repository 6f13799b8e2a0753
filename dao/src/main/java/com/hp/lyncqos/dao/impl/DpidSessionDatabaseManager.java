/*
 * Publishes ingress and egress datapath-to-session lookups as one service component. Each
 * direction has its own DAO, and every method hands its call to one of them. Both DAOs are built
 * in the constructor, and building each DAO creates its table when it is missing.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.DpidSessionDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class DpidSessionDatabaseManager implements DpidSessionDatabaseService {

	private IngressDpidSessionDao ingressDpidSessionDao;
	private EgressDpidSessionDao egressDpidSessionDao;

	/**
	 * The ingress DAO is built first; if it throws, the egress DAO is never built and the manager
	 * is not created.
	 */
	DpidSessionDatabaseManager(Keyspace ks) throws ConnectionException {
		this.ingressDpidSessionDao = new IngressDpidSessionDao(ks);
		this.egressDpidSessionDao = new EgressDpidSessionDao(ks);
	}
	
	public DpidSessionDatabaseManager() throws ConnectionException {
		this.ingressDpidSessionDao = new IngressDpidSessionDao(CQLKeyspaceProvider.KEYSPACE);
		this.egressDpidSessionDao = new EgressDpidSessionDao(CQLKeyspaceProvider.KEYSPACE);
	}
	
	@Override
	public void addIngressDpidSession(String dpid, String sessionId) throws Exception {
		ingressDpidSessionDao.add(dpid, sessionId);
	}

	@Override
	public void addEgressDpidSession(String dpid, String sessionId) throws Exception {
		egressDpidSessionDao.add(dpid, sessionId);		
	}

	@Override
	public Set<String> getIngressSessionsForDpid(String dpid) throws Exception {
		// Ingress and egress lookups read separate DAOs, so a session added on one side is not
		// seen on the other.
		return ingressDpidSessionDao.getAllSessionsForDpid(dpid);
	}

	@Override
	public Set<String> getEgressSessionsForDpid(String dpid) throws Exception {
		return egressDpidSessionDao.getAllSessionsForDpid(dpid);
	}

}
