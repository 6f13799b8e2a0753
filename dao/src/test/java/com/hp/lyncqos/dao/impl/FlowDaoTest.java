/*
 * Integration test that writes two sessions of 600 flows each, all timestamped just after a start
 * time that other flows do not reach, then checks that one getAllFlows call from that time returns
 * all 1200 of them. The returned flows are deleted through the DAO right after the read, before
 * the count is checked, so a wrong count does not leave them in the table.
 */
package com.hp.lyncqos.dao.impl;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.hp.lyncqos.dao.util.CQLKeyspaceProvider;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.DscpRemarkingResult;
import com.hp.lyncqos.model.dto.FlowDTO;

/**
 * Runs against the Cassandra that stubs/cassandra/start.sh starts (127.0.0.1:9160, sdnctl_db).
 */
public class FlowDaoTest {

    @Test
    public void flowsAfterATimeAreAllReturnedWhenAPageEndsInsideASession() throws Exception {
        FlowDao dao = new FlowDao(CQLKeyspaceProvider.KEYSPACE);
        // Later than any flow the program writes, so only this test's flows match.
        long start = Long.MAX_VALUE / 2 + System.currentTimeMillis();
        String[] sessions = {"paged-a-" + start, "paged-b-" + start};
        for (String session : sessions) {
            // Timestamps run from start + 1 to start + 600 in each session, so the two sessions
            // share the same times and differ only by session id.
            for (int i = 1; i <= 600; i++) {
                dao.addFlow(flow(session, start + i));
            }
        }

        List<Flow> flows = dao.getAllFlows(null, start, 0L, 0);
        for (Flow flow : flows) {
            dao.deleteFlow(flow.toFlowDTO());
        }
        assertEquals(1200, flows.size());
    }

    /**
     * Every field other than session id and timestamp gets the same fixed value for every row.
     */
    private static FlowDTO flow(String sessionId, long time) {
        FlowDTO flow = new FlowDTO();
        flow.setSessionId(sessionId);
        flow.setProtocol("UDP");
        flow.setSourceDpid("00:00:00:00:00:00:00:02");
        flow.setDestinationDpid("00:00:00:00:00:00:00:03");
        flow.setSourceIp("10.0.1.10");
        flow.setDestinationIp("10.0.2.10");
        flow.setSourcePort(50020);
        flow.setDestinationPort(50040);
        flow.setSourcePhysicalPort(1L);
        flow.setDestinationPhysicalPort(2L);
        flow.setDesiredDscp(46);
        flow.setConfiguredDscp(46);
        flow.setResult(DscpRemarkingResult.SUCCESS);
        flow.setTimestamp(time);
        flow.setDesiredVlanPcp(5);
        flow.setConfiguredVlanPcp(5);
        return flow;
    }
}
