/*
 * Removes the app's Cassandra data when the component is deactivated during its own uninstall, and
 * otherwise only closes the shared Cassandra connection. deactivate drives the sequence. On the
 * leader node it drops each table through dropCassandraTables. On every node it then polls until
 * the dpid session table is gone and runs an external repair script. It finishes by shutting down
 * CQLKeyspaceProvider. The app and system-information services arrive through the dynamic
 * bind/unbind methods at the bottom, and the ks field is the one keyspace that the DAOs and the
 * existence check share, so setKs must run before deactivate to have any effect.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.ActiveSessionDao;
import com.hp.lyncqos.dao.api.UninstallAppQueryService;
import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.system.SystemRole;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published as the UninstallAppQueryService implementation; the class has no activate method, so
 * all of its work happens when the runtime deactivates it.
 */
@Component
@Service
public class UninstallAppQueryManager implements UninstallAppQueryService
{

    /**
     * Both references are dynamic, so bind and unbind can run on other threads; the fields are
     * volatile so deactivate sees the latest binding or null.
     */
    @Reference(name = "AppService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService appService;

    /**
     * No reference name is given, so the annotation processor names this reference after the
     * field, which pairs it with the bindSis and unbindSis methods below.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile SystemInformationService sis = null;

    /**
     * Shared by every instance; used for the progress lines around the drop and the repair, and
     * for each per-table failure.
     */
    private static final Logger log = LoggerFactory.getLogger(UninstallAppQueryManager.class);

    /**
     * Application id whose lifecycle state tells deactivate whether the stop is part of an
     * uninstall or just a stop or restart.
     */
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

    /**
     * These DAO fields are assigned only inside dropCassandraTables, one per table, and are not
     * read anywhere else in this class. Each field keeps the last DAO built even when its drop
     * failed.
     */
    private GatewayDao gatewayDao;
    private LDAPDao ldapDao;
    private UserGroupDao userGroupDao;
    private LyncServerDao lyncServerDao;
    private FlowDao flowDao;
    private SubnetListDao subnetListDao;
    private DSCPDao dscpDao;
    private SettingsDao settingsDao;
    private EventLogDao eventLogDao;
    private LyncSDNManagerDao lyncSDNManagerDao;
    private SessionCassandraDao sessionDao;
    private SessionBandwidthDao sessionBandwidthDao;
    private StaticQosPolicyDao staticQosPolicyDao;
    private BandwidthTemplateDAO bandwidthTemplateDao;
    private QoeAlarmConfigDao qoeAlarmDao;
    private StaticQosPolicyStatusDao staticQosPolicyStatusDao;
    private StaticQosPolicyPerDpidDao staticQosPolicyPerDpidDao;
    private QoeMetricsDao qoeMetricsDao;
    private QoeMetricsKeysDao qoeMetricsKeysDao;
    private BestEffortReasonsDao bestEffortReasonsDao;
    private SessionCallStartIndexDao callStartIndexDao;
    private ActiveSessionDao activeSessionDao;
    private IngressDpidSessionDao ingressDpidSessionDao;
    private EgressDpidSessionDao egressDpidSessionDao;
    private DatapathSessionDao datapathSessionDao;
    private QoeAlarmWindowDao qoeAlarmWindowDao;
    private QoeAlarmFlagDao qoeAlarmFlagDao;

    /**
     * The one table polled after the drop; once the existence check stops finding it, deactivate
     * treats the uninstall drop as having taken effect.
     */
    private static final String DPID_SESSION_TABLE_NAME = "lyncqos_dpid_session";
    /**
     * Upper bound on table-existence checks in deactivate; together with sleep(100) it caps the
     * wait at roughly 5 seconds.
     */
    private static int COUNTER = 50;
    /**
     * Shared default keyspace, which setKs can replace; the DAOs and the existence check use
     * whatever value is here when they run.
     */
    Keyspace ks = CQLKeyspaceProvider.KEYSPACE;

    /**
     * Absolute path of the repair script; ProcessBuilder runs it with no arguments, in the JVM's
     * working directory and environment.
     */
    private static final String npDbRepair = "/opt/sdn/cassandra/bin/dbRepair.sh";

    @Deactivate
    public void deactivate()
    {
        // Tables are dropped only while this app is uninstalling and only on the leader, so a
        // plain stop or restart keeps the data.
        if (appService != null &&
                (appService.state(APP_LYNCQOS_ID) == Application.State.UNINSTALLING) &&
                (sis.getSystem().role() == SystemRole.LEADER))
        {
            // Runs synchronously against the current ks before the polling below starts, so on the
            // leader the first existence check already follows every drop attempt.
            dropCassandraTables();
        }

        // Runs on every node during uninstall, including non-leaders, which wait here for the
        // leader's drop to take effect.
        if (appService != null && appService.state(APP_LYNCQOS_ID) == Application.State.UNINSTALLING) {
            // Starting at true makes the loop body run at least once, so there is always a first
            // existence check.
            boolean state = true;
            // Counts checks made, not sleeps; compared with COUNTER right after each check.
            int counter = 0;
            // isDpidSessionTablePresent returns true while lyncqos_dpid_session still exists, so the loop keeps
            // going until the table is gone. It makes at most COUNTER (50) checks with 100 ms
            // between them: 49 sleeps, about 4.9 s plus query time.
            while(state) {
                state = isDpidSessionTablePresent();
                counter++;
                // Testing the count before the sleep means the fiftieth check ends the loop
                // without a trailing 100 ms pause.
                if (counter == COUNTER) {
                    break;
                }
                // Even when the first check already finds the table gone, this sleep runs once
                // before the while condition ends the loop: state=false, counter=1, then one 100
                // ms sleep, then exit.
                sleep(100);
            }
            // state is false here once the table was seen gone, or a check threw. If the table
            // still existed after all 50 checks, state stays true and dbRepair is not run.
            if (!state)
            {
                // Reached only after a check reported the table absent, so the repair never runs
                // while the last check still found the table.
                runNpDbRepair();
            }
        }

        // free the Cassandra connection
        CQLKeyspaceProvider.shutdown();
        
        // Logged on every deactivation, whether or not an uninstall was in progress.
        log.info("UninstallAppQueryManager:: deactivated");
    }

    /**
     * An interrupt is logged and swallowed, so the polling loop simply carries on to its next
     * check.
     */
    private void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            // The loop that called sleep has no interrupt check of its own, so polling goes on
            // until its normal stop conditions.
            log.error("sleep interrupted {}", e.getMessage());
        }
    }

    /**
     * True means the dpid session table still exists. A ConnectionException is logged and reported
     * as false, which ends the wait in deactivate.
     */
    private boolean isDpidSessionTablePresent()
    {
        // Defaulting to false is what turns a failed check into "absent" for the caller.
        boolean state = false;
        try
        {
            // Reads through the instance's ks field, so a keyspace passed to setKs is the one
            // checked.
            state = CassandraUtils.columnFamilyExists(ks, DPID_SESSION_TABLE_NAME);
        }
        catch (ConnectionException e)
        {
            log.error("Failed to check table exists or not {}", e.getMessage());
        }

        return state;
    }

    /**
     * Starts the script at npDbRepair and blocks until it exits. The success line only means the
     * process ended, since its exit code is not read.
     */
    private void runNpDbRepair()
    {
        log.info("dbRepair starting...");
        // A single-element command runs the script path directly as the program, with no shell in
        // between.
        ProcessBuilder processBuilder = new ProcessBuilder(npDbRepair);
        // Merging stderr into stdout means the one read loop below drains both streams.
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            // The buffer contents are never used; it only gives read somewhere to put the bytes.
            byte[] buf = new byte[4096];
            // read returns -1 only when the script's merged output stream is closed, which
            // normally happens when it exits.
            while (process.getInputStream().read(buf) != -1) {
                // discard script output so the child never blocks on a full pipe
            }
            // Collects the exit after the output is drained. The return value is ignored, so a
            // non-zero exit is logged the same way as a zero one.
            process.waitFor();
            log.info("dbRepair Success...");
        } catch (IOException e) {
            // Covers a failure to start the process, such as a missing or non-executable script,
            // or an I/O error while draining its output.
            log.error("Unable to run dbRepair");
        } catch (InterruptedException e) {
            // An interrupt during waitFor ends the wait here; the script may still be running when
            // this is logged.
            log.error("Unable to run dbRepair");
        }
    }
    
	/**
	 * Each table gets its own DAO and its own try block, so a failure on one table is logged and
	 * the remaining drops still run. Order between blocks carries no dependency in this method.
	 */
	public void dropCassandraTables() {
        // Paired with the end message below, which is logged even if every drop failed, because
        // each failure is caught inside its own block.
        log.info("DB tables drop Started");
        
        try
        {
            // The DAO is built from the instance's ks field, so whatever keyspace setKs installed
            // last is the one these drops target.
            subnetListDao = new SubnetListDao(ks);
            subnetListDao.dropSubnetListTable();
        }
        catch (ConnectionException coe)
        {
            // Both catch clauses only log; nothing is rethrown, so deactivate always goes on to
            // the polling step after this method returns.
            log.error("Connection Error while cleaning up SubnetList table. {}", coe);
        }
        catch (Exception e)
        {
            // Catches anything else, including runtime exceptions from the DAO, so that one bad
            // table cannot stop the later drops.
            log.error("Error while cleaning up SubnetList table. {}", e);
        }

        try
        {
            dscpDao = new DSCPDao(ks);
            dscpDao.dropDSCPTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up DSCP table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up DSCP table. {}", e);
        }

        try
        {
            gatewayDao = new GatewayDao(ks);
            gatewayDao.dropGatewayTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Gateway table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Gateway table. {}", e);
        }

        try
        {
            ldapDao = new LDAPDao(ks);
            ldapDao.dropLdapTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up LDAP table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up LDAP table. {}", e);
        }

        try
        {
            userGroupDao = new UserGroupDao(ks);
            userGroupDao.dropUserGroupTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up UserGroup table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up UserGroup table. {}", e);
        }

        try
        {
            lyncServerDao = new LyncServerDao(ks);
            lyncServerDao.dropLyncServerTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Skype for Business,Server table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Skype for Business Server table. {}", e);
        }

        try
        {
            flowDao = new FlowDao(ks);
            flowDao.dropFlowTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Flow table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Flow table. {}", e);
        }

        try
        {
            settingsDao = new SettingsDao(ks);
            settingsDao.dropSettingsTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Settings table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Settings table. {}", e);
        }

        try
        {
        	// Same pattern as the blocks above: construct with ks, drop, and log any failure
        	// without stopping.
        	eventLogDao = new EventLogDao(ks);
            eventLogDao.dropEventLogTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Event Log table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Event Log table. {}", e);
        }

        try
        {
            lyncSDNManagerDao = new LyncSDNManagerDao(ks);
            lyncSDNManagerDao.dropSdnManagerTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Skype for Business,SDN Manager table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Skype for Business,SDN Manager table. {}", e);
        }

        try
        {
            sessionDao = new SessionCassandraDao(ks);
            sessionDao.dropSessionTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Session table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Session table. {}", e);
        }

        try
        {
            qoeAlarmDao = new QoeAlarmConfigDao(ks);
            qoeAlarmDao.dropQoeAlarmConfigTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Qoe Alarm table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Qoe Alarm table. {}", e);
        }

        try
        {
            // The three QoE alarm tables are dropped in separate blocks, so the flag and window
            // tables are still attempted if the config drop fails.
            qoeAlarmFlagDao = new QoeAlarmFlagDao(ks);
            qoeAlarmFlagDao.dropQoeAlarmFlagTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Qoe Alarm Flag table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Qoe Alarm Flag table. {}", e);
        }

        try
        {
            qoeAlarmWindowDao = new QoeAlarmWindowDao(ks);
            qoeAlarmWindowDao.dropQoeAlarmWindowTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Qoe Alarm Window table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Qoe Alarm Window table. {}", e);
        }

        try
        {
            sessionBandwidthDao = new SessionBandwidthDao(ks);
            sessionBandwidthDao.dropSessionBandwidthTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Session Bandwidth table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Session Bandwidth table. {}", e);
        }

        try
        {
            staticQosPolicyDao = new StaticQosPolicyDao(ks);
            staticQosPolicyDao.dropStaticQosPolicyTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Static Qos Policy table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Static Qos Policy table. {}", e);
        }

        try
        {
            staticQosPolicyStatusDao = new StaticQosPolicyStatusDao(ks);
            staticQosPolicyStatusDao.dropStaticQosPolicyStatusTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Static Qos Policy Status table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Static Qos Policy Status table. {}", e);
        }

        try
        {
            staticQosPolicyPerDpidDao = new StaticQosPolicyPerDpidDao(ks);
            staticQosPolicyPerDpidDao.dropStaticQosPolicyPerDpidTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up StaticQosPolicyPerDpid table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up StaticQosPolicyPerDpid table. {}", e);
        }

        try
        {
            // Metrics and their keys table are handled independently; a failure on one leaves the
            // other's drop unaffected.
            qoeMetricsDao = new QoeMetricsDao(ks);
            qoeMetricsDao.dropQoeMetricsTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up QoeMetrics table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up QoeMetrics table. {}", e);
        }

        try
        {
            qoeMetricsKeysDao = new QoeMetricsKeysDao(ks);
            qoeMetricsKeysDao.dropQoeMetricsKeysTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up QoeMetricsKeys table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up QoeMetricsKeys tables. {}", e);
        }

        try
        {
            bandwidthTemplateDao = new BandwidthTemplateDAO(ks);
            bandwidthTemplateDao.dropBandwidthTemplateTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up BandwidthTemplate table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up BandwidthTemplate table. {}", e);
        }

        try {
            bestEffortReasonsDao = new BestEffortReasonsDao(ks);
            bestEffortReasonsDao.dropBeReasonsCountTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up BestEffortReasons table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up BestEffortReasons table. {}", e);
        }

        try {
            callStartIndexDao = new SessionCallStartIndexDao(ks);
            callStartIndexDao.dropCallStartIndexTable();
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up SessionCallStatusIndex table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up SessionCallStatusIndex table. {}", e);
        }

        try {
            // Unlike every other DAO here, this one is built without ks, so a keyspace set through
            // setKs is not handed to it.
            activeSessionDao = new ActiveSessionDao();
            activeSessionDao.dropTable();
            
        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up ActiveSession table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up ActiveSession table. {}", e);
        }
                

        try {
            // The ingress, egress and datapath session tables each have their own block, so any of
            // them can fail alone without stopping the others.
            ingressDpidSessionDao = new IngressDpidSessionDao(ks);
            ingressDpidSessionDao.dropTable();

        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up IngressDpidSession table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up IngressDpidSession table. {}", e);
        }
        


        try {
            egressDpidSessionDao = new EgressDpidSessionDao(ks);
            egressDpidSessionDao.dropTable();

        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up EgressDpidSession table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up EgressDpidSession table. {}", e);
        }


        try {
            datapathSessionDao = new DatapathSessionDao(ks);
            // Last drop before the method returns; deactivate starts polling for
            // lyncqos_dpid_session immediately afterwards.
            datapathSessionDao.dropDpidSessionTable();

        }
        catch (ConnectionException coe)
        {
            log.error("Connection Error while cleaning up Datapath Session table. {}", coe);
        }
        catch (Exception e)
        {
            log.error("Error while cleaning up Datapath Session table. {}", e);
        }
                
        // Only marks that every block ran, not that the tables are gone; the polling in deactivate
        // is what checks that.
        log.info("DB tables drop Ended");
    }

    /**
     * Assigns the field directly, the same as bindSis, but it has no unbind counterpart and does
     * not go through the component runtime.
     */
    protected void setSis(SystemInformationService sis) {
        this.sis = sis;
    }

    /**
     * Replaces only this instance's keyspace; DAOs created after this call and the existence check
     * use it, while CQLKeyspaceProvider.KEYSPACE itself is left unchanged.
     */
    public void setKs(Keyspace ks) {
        this.ks = ks;
    }
    /**
     * A new binding overwrites any earlier one outright; with dynamic policy this can happen while
     * deactivate is reading the field.
     */
    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    /**
     * Clears the field only if the departing service is the one held, so a replacement bound
     * before the old one's unbind is not lost.
     */
    protected void unbindAppService(AppService service) {
        if (this.appService == service) {
            this.appService = null;
        }
    }

    /**
     * Mirrors bindAppService; deactivate reads this field only after the appService state check
     * passes.
     */
    protected void bindSis(SystemInformationService sis) {
        this.sis = sis;
    }
 
    /**
     * Same identity check as unbindAppService; a newer binding survives the late unbind of an
     * older one.
     */
    protected void unbindSis(SystemInformationService service) {
        if (this.sis == service) {
            this.sis = null;
        }
    }
}
