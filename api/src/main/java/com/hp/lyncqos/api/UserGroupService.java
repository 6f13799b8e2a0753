package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.UserGroupDTO;

import java.util.List;

/**
 * This will serve the different user groups that the system should handle
 *
 */
public interface UserGroupService {

    /**
     * Get all different user groups already set
     *
     * @return list of UserGroupDTO available in the system
     */
    List<UserGroupDTO> getUserGroups();

    /**
     * Update UserGroups and their priority
     *
     * @param updatedUserGroups List of all UserGroupDTO that will replace the current ones.
     * @throws Exception
     */
    void updateUserGroupsPriorities(List<UserGroupDTO> updatedUserGroups) throws Exception;

    /**
     * Refresh the list of the groups checking the groups obtained from Active Directory
     *
     * @return list with all UserGroupDTO (same as getUserGroups())
     * @throws Exception
     */
    List<UserGroupDTO> refreshUserGroups() throws Exception;

    /**
     * From the groups of the given user, returns the one with the highest priority
     *
     * @param username name of the user
     * @return UserGroupDTO with the highest priority
     */
    UserGroupDTO getUserGroupWithHighestPriority(String username);

    /**
     * Return the list of Session Ids that are currently with the priority sent
     *
     * @param priority  the given priority
     * @return List with all the sessions side matching the priority condition
     */
    List<String> getSessionIdsWithPriority(String priority, String mediaType, String datapathId);

    /**
     * Add the given session with its priority and media data to the sessions priority media map
     *
     * @param sessionId the session to be added
     */
    boolean addToSessionsPriorityMediaMap(String sessionId, String datapathId, String mediaType, String caller, String priority);

    /**
     * Delete sessionId from sessionsPrioritiesMap
     *
     * @param sessionId to be deleted
     */
    void deleteFromSessionsPriMediaMap(String sessionId);

    /**
     * Delete preempted session from map
     *
     * @param flows List of all flows related to one session.
     */
    void deletePreemptedSessionsFromMap(List<Flow> flows);

    /**
     * Return the list of Session at Pending stage for a given datapath id
     *
     * @param datapathId the correspondent datapath id
     * @return the list with the pending sessions if any
     */
    List<String> getPendingSessions(String datapathId);
}
