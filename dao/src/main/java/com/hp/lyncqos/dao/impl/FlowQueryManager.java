/*
 * Exposes flow storage as an OSGi service by forwarding each query call to a FlowDao built on the
 * shared keyspace. The container injects the session query and application services through the
 * bind and unbind methods, then calls activate. Activate creates the DAO and, when the application
 * reports it is upgrading, drops the session and flow indexes. Query methods need activate, or the
 * keyspace constructor, to have set the DAO first. Reads and updates log connection failures and
 * fall back to an empty list or do nothing, while add and delete let exceptions reach the caller.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.Flow;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class FlowQueryManager implements FlowQueryService {

    /**
     * Null after the no-argument constructor until activate assigns it, and every query method
     * dereferences it.
     */
    private FlowDao flowDao;
    private final static Logger log = LoggerFactory.getLogger(FlowQueryManager.class);
    public static final String APP_LYNCQOS_ID = "com.hp.lyncqos";
    /**
     * Dynamic references can be rebound while the component runs, so the fields are volatile to
     * make each swap visible to other threads.
     */
    @Reference(name = "SessionQueryService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile SessionQueryService sessionQuerySvc;
    @Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

    /**
     * Builds the DAO directly on the given keyspace without activation, so the two injected
     * services stay null on this path.
     */
    FlowQueryManager(Keyspace ks) throws ConnectionException {
        flowDao = new FlowDao(ks);
    }

    public FlowQueryManager() {

    }

    @Activate
    public void activate() throws ConnectionException {
        flowDao = new FlowDao(CQLKeyspaceProvider.KEYSPACE);
        Application.State state = appService.state(APP_LYNCQOS_ID);
        log.info("APP status: {}",  state);

        // Session indexes are dropped before this component's own flow indexes; any other
        // application state leaves the indexes in place.
        if (state == Application.State.UPGRADING) {
            sessionQuerySvc.dropIndexes();
            dropIndexes();
        }
    }

    @Override
    public void createAddFlowQuery(Flow flow) throws Exception {
        flowDao.addFlow(flow.toFlowDTO());
    }

    @Override
    public List<Flow> createFindFlowsQuery(String sessionId, long startTime, long endTime, int resultOrdinal) {
        // Stays the empty list when the DAO call throws, so the caller gets the same result as for
        // a session with no flows.
        List<Flow> flows = Collections.emptyList();
        try {
            flows = flowDao.getAllFlows(sessionId, startTime, endTime, resultOrdinal);
        } catch (ConnectionException e) {
            log.error("ConnectionException in createFindFlowsQuery: {}", e);
        }
        return flows;
    }

    @Override
    public void createpUdateFlowQuery(Flow updatedFlow) {
        try {
            // The updated flow is written through the same addFlow call used for adds.
            flowDao.addFlow(updatedFlow.toFlowDTO());
        } catch (ConnectionException e) {
            log.error("ConnectionException in createpUdateFlowQuery: {}", e);
        }
    }

    @Override
    public void createDeleteFlowQuery(Flow flow) throws Exception {
        flowDao.deleteFlow(flow.toFlowDTO());
    }

    @Override
    public List<Flow> getFlowsForSession(String sessionId) {
        // A null or empty id is rejected before any database call; unlike the other reads, this
        // one catches every exception, not only ConnectionException.
        if (null != sessionId && !sessionId.isEmpty()) {
            try {
                return flowDao.getFlowsForSession(sessionId);
            } catch (Exception e) {
                log.error("Error Getting flows for session: [{}], message: [{}]", sessionId, e.getMessage());
                return Collections.emptyList();
            }
        } else {
            log.error("Null or empty session id to get flows");
            return Collections.emptyList();
        }
    }

    public void dropIndexes() {
        flowDao.dropFlowTableIndexes();
    }

    protected void bindSessionQueryService(SessionQueryService sessionQuerySvc) {
        this.sessionQuerySvc = sessionQuerySvc;
    }

    protected void unbindSessionQueryService(SessionQueryService service) {
        // Clearing only when the departing service is the one held keeps a newer binding from
        // being wiped by a late unbind of the old one.
        if (sessionQuerySvc == service) {
            sessionQuerySvc = null;
        }
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        if (appService == service) {
            appService = null;
        }
    }

}
