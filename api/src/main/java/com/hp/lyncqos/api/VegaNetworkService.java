package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * This will extends all functionalities related to the networks operations like FlowMods, Deny/Allow FlowMods,
 * IpAddress' Subnets, etc.
 *
 */
public interface VegaNetworkService {
    /**
     * Give all flows belonging to given sessionId
     *
     * @param sessionId the id from which the flows are related.
     * @return the list by FlowDTO objects converted from flow match.
     */
    List<FlowDTO> getSessionFlows(String sessionId) throws Exception;

    /**
     * For the given flow/s create a new one with a new DSCP according to the media type and bandwidth.
     *
     * @param flowsToModify the original flow/s
     * @param mediaType     Audio, Video or Share to be applied to all the flows
     * @param bandwidth     the session bandwidth
     * @return the new created flows
     */
    List<FlowDTO> dscpRewritting(List<FlowDTO> flowsToModify, String fromURI, String mediaType, double bandwidth,
                                 SessionMediaType sourceMediaType, SessionMediaType destinationMediaType) throws Exception;

    /**
     * For the given flow/s create a new one with a new DSCP according to the already set video rate.
     *
     * @param flowsToModify the original flow/s
     * @param bandwidth     the session bandwidth
     * @return the new created flows
     */
    List<FlowDTO> failoverDscpRewritting(List<FlowDTO> flowsToModify, String fromURI, String mediaType, double
            bandwidth, SessionMediaType sourceMediaType, SessionMediaType destinationMediaType) throws Exception;

    /**
     * Having the given sessionId, delete from Cassandra and OpenFlow.
     *
     * @param sessionId for which the flows will be removed
     */
    void deleteAllFlowsBySession(String sessionId);

    /**
     * For the given flowDto will add a new Flow over the network.
     *
     * @param flowDto Flow to be added
     */
    void createNewFlow(FlowDTO flowDto);

    /**
     * For the given List of Flows, erase them from the network.
     *
     * @param flowsToBeDeleted List of flows to be deleted from the Orchestrator
     */
    void eraseDSCPRewritting(List<FlowDTO> flowsToBeDeleted);

    /**
     * For the given DscpDto, set the DSCP values
     *
     * @param dscpDto DSCP set to be created from Session
     */
    void setDSCPValues(DscpDTO dscpDto);

    /**
     * For the given match and DataPathId, this will return the SessionId trying to search over the FlowStore since
     * the SessionId parameter in the match is not always available.
     *
     * @param match  to be queried
     * @param dpid correspondent DataPathId
     * @return SessionId for the given matched
     */
    String getSessionIdByMatch(Match match, DataPathId dpid);

    /**
     * From the FlowsStore, gives list of the session's flows.
     *
     * @param sessionId to search flows for
     * @return all flows correspondent to the given sessionId
     */
    List<Flow> getAllFlows(String sessionId) throws Exception;

    /**
     * This will give all new flows since timestamp.
     */
    List<Flow> getNewFlowsSinceTimestamp(long timestamp, int resultOrdinal) throws Exception;

    /**
     * Will try to convert the given Match to a FlowDTO object.
     *
     * @param flowMatch to be converted in a FlowDTO
     * @return a FlowDTO that correspondent to the given match.
     */
    FlowDTO fromMatchToFlowDTO(Match flowMatch);

    /**
     * Update all flows Idle Timeouts to the given value
     *
     * @param idleTimeOut seconds of the new Idle time out
     */
    void updateIdleTimeOut(int idleTimeOut);

    /**
     * Get the current Idle Time out for all current flows
     *
     * @return seconds post
     */
    int getIdleTimeOut();

    /**
     * Give the correspondent Node related to the given IpAddress
     *
     * @param hostIP to be inspected
     * @return Node correspondent
     */
    Node getHostByIpAddress(IpAddress hostIP);

    /**
     * Add FlowChangeListener
     *
     * @param flowChangeListener to be registered
     */
    void registerFlowChangeListener(FlowChangeListener flowChangeListener);

    /**
     * Remove FlowChangeListener
     *
     * @param flowChangeListener to be unregistered
     */
    void unregisterFlowChangeListener(FlowChangeListener flowChangeListener);

    /**
     * Add given sessionId to the active sessions list.
     *
     * @param sessionId to be added.
     */
    void addToActiveSessions(String sessionId);

    /**
     * Remove given sessionId from the active sessions list.
     *
     * @param sessionId to be removed.
     */
    void removeFromActiveSessions(String sessionId);

    /**
     * Get the active sessions list.
     */
    List<String> getActiveSessions();

    /**
     * This will search GroupFlow and MobileFlow stores and deleted them.
     */
    void deleteSessionFlowsByDpid(String sessionId, String dpId);

    /**
     * Will delete from FlowStore the given flow
     */
    void removeFlow(Flow flow);

    /**
     * Create a new Flow with the given DSCP for the entire session
     */
    Flow addFlow(Session session, Flow flow, DataPathId dpid);

    /**
     * Will create a new flow for roaming (mediaFlow). For that the roamingFlow param should be set.
     */
    void createRoamingFlow(FlowDTO flowDto);
}
