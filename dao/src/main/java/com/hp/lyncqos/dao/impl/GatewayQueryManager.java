/*
 * Publishes gateway add, find and delete as an OSGi service over a GatewayDao. The no-argument
 * constructor connects to the shared keyspace when the container instantiates the component, so a
 * connection failure there prevents the component from being created. Add and delete turn a
 * ConnectionException into an IllegalStateException, while find logs it and returns an empty list.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.GatewayQueryService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.Gateway;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class GatewayQueryManager implements GatewayQueryService {

    private GatewayDao gatewayDao;
    private final static Logger log = LoggerFactory.getLogger(GatewayQueryManager.class);

    /**
     * Lets a caller supply its own keyspace in place of the shared one; the table check still
     * runs.
     */
    GatewayQueryManager(Keyspace ks) throws ConnectionException {
        gatewayDao = new GatewayDao(ks);
    }

    public GatewayQueryManager() throws ConnectionException {
        gatewayDao = new GatewayDao(CQLKeyspaceProvider.KEYSPACE);
        log.info("GatewayQueryManager object created");
    }

    @Override
    public void createAddGatewayQuery(Gateway gateway) {
        try {
            gatewayDao.addGateway(gateway);
        } catch (ConnectionException e) {
            log.error("ConnectionException in createAddGatewayQuery: {}", e);
            throw new IllegalStateException("Gateway could not be added", e);
        }
    }

    @Override
    public List<Gateway> createFindGatewayQuery() {
        List<Gateway> gatewayList = Collections.emptyList();
        try {
            gatewayList = gatewayDao.getAllGateways();
        } catch (ConnectionException e) {
            log.error("ConnectionException in createFindGatewayQuery: {}", e);
        }
        return gatewayList;
    }

    @Override
    public void createDeleteGatewayQuery(Gateway gateway) {
        try {
            // Only the dpid of the passed gateway is used, since that is the table's primary key.
            gatewayDao.deleteGateway(gateway.getDpid());
        } catch (ConnectionException e) {
            log.error("ConnectionException in createDeleteGatewayQuery: {}", e);
            throw new IllegalStateException("Gateway could not be deleted", e);
        }
    }
}
