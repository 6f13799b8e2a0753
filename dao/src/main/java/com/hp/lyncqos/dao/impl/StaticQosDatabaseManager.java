/*
 * Manages static QoS policies, their status, and their per-switch status through three DAOs that
 * share one keyspace. Most methods delegate to a single DAO; policy deletion and the bulk clear
 * touch several tables in a fixed order. On activation the component asks the application service
 * for the app's state and alters the policy table only while the app is upgrading. The application
 * service reference is bound and unbound dynamically by the component framework.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.api.StaticQosDatabaseService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class StaticQosDatabaseManager implements StaticQosDatabaseService {

    /**
     * Volatile so a rebind or unbind on another thread is seen by activate(); the reference is
     * mandatory, so it is present when activate() runs.
     */
    @Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

    private StaticQosPolicyDao staticQosPolicyDao;
    private StaticQosPolicyStatusDao staticQosPolicyStatusDao;
    private StaticQosPolicyPerDpidDao staticQosPolicyPerDpidDao;
    /**
     * Id passed to the application service to look up this app's state.
     */
    public static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * All three DAOs are built against the supplied keyspace before the object is usable.
     */
    StaticQosDatabaseManager(Keyspace keyspace) throws ConnectionException {
        this.staticQosPolicyDao = new StaticQosPolicyDao(keyspace);
        this.staticQosPolicyStatusDao = new StaticQosPolicyStatusDao(keyspace);
        this.staticQosPolicyPerDpidDao = new StaticQosPolicyPerDpidDao(keyspace);
    }

    public StaticQosDatabaseManager() throws ConnectionException {
        this.staticQosPolicyDao = new StaticQosPolicyDao(CQLKeyspaceProvider.KEYSPACE);
        this.staticQosPolicyStatusDao = new StaticQosPolicyStatusDao(CQLKeyspaceProvider.KEYSPACE);
        this.staticQosPolicyPerDpidDao = new StaticQosPolicyPerDpidDao(CQLKeyspaceProvider.KEYSPACE);
    }

    @Activate
    public void activate() throws ConnectionException {
        // Only the UPGRADING state triggers the table change; any other state leaves the schema as
        // is.
        Application.State applicationState = appService.state(APP_LYNCQOS_ID);
        if (applicationState == Application.State.UPGRADING) {
            alterStaticQosPolicyTable();
        }
    }

    @Override
    public void addStaticQosPolicy(StaticQosPolicy staticQosPolicy) throws Exception {
        staticQosPolicyDao.addUpdateStaticQosPolicy(staticQosPolicy);
    }

    @Override
    public List<StaticQosPolicy> getAllStaticQosPolicy() throws Exception {
        return staticQosPolicyDao.getAllStaticQosPolicy();
    }

    @Override
    public void deleteStaticQosPolicy(String appName) throws Exception {
        // The policy row is removed first, then its status and per-switch rows; an exception
        // partway leaves the later tables unchanged.
        staticQosPolicyDao.deleteStaticQosPolicy(appName);
        staticQosPolicyStatusDao.deleteStaticQosPolicyStatus(appName);
        staticQosPolicyPerDpidDao.deleteStaticQosPolicyPerDpid(appName);
    }

    @Override
    public List<StaticQosPolicyStatusDTO> getAllStaticQosPolicyStatus() throws Exception {
        return staticQosPolicyStatusDao.getAllStaticQosPolicyStatus();
    }

    @Override
    public void addUpdateStaticQosPolicyStatus(StaticQosPolicyStatusDTO policyStatusDTO) throws Exception {
        staticQosPolicyStatusDao.addUpdateStaticQosPolicyStatus(policyStatusDTO);
    }

    @Override
    public void addStaticQosPolicyPerDpid(StaticQosPolicyPerDpidDTO policyPerDpidDTO) throws Exception {
        staticQosPolicyPerDpidDao.addStaticQosPolicyPerDpid(policyPerDpidDTO);
    }

    @Override
    public void updateQosPolicyStatusForDpid(String appName, String dpid, String status) throws Exception {
        staticQosPolicyPerDpidDao.updateQosPolicyStatusForDpid(appName, dpid, status);
    }

    @Override
    public void deleteAllStaticQosPolicyExceptConfig() throws Exception {
        // Clears status and per-switch data while keeping the policy definitions themselves.
        staticQosPolicyStatusDao.clearStaticQosPolicyStatusTable();
        staticQosPolicyPerDpidDao.clearStaticQosPolicyPerDpid();
    }

    @Override
    public List<StaticQosPolicyPerDpidDTO> getStaticQosPolicyStatusPerDpid(String appName) throws Exception {
        return staticQosPolicyPerDpidDao.getStaticQosPolicyPerDpidStatus(appName);
    }

    @Override
    public void deleteDpidFromAllPolicies(List<StaticQosPolicy> policies, String dpid) throws Exception {
        // Removes the switch's entry policy by policy, keyed by app name; an empty list does
        // nothing.
        for (StaticQosPolicy policy : policies) {
            staticQosPolicyPerDpidDao.deletedDpidForStaticQosPolicy(policy.getAppName(), dpid);
        }
    }

    private void alterStaticQosPolicyTable() throws ConnectionException {
        this.staticQosPolicyDao.alterStaticQosPolicyTable();
    }

    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService appService) {
        // Clears the field only when the departing service is the bound one, so a replacement
        // bound before the old one is unbound stays in place.
        if (this.appService == appService) {
            this.appService = null;
        }
    }
}
