/*
 * Serves "usergroup". GET lists stored user groups with name and priority, and GET "refresh" asks
 * the service to reload groups from the LDAP server and lists the result the same way. POST takes
 * a JSON body with a "usergrouplist" array and saves new priorities. The refresh and POST handlers
 * first refuse, with status 400, a node that is teamed but not the leader. POST parses the body
 * into DTOs and sends them in one update call. Only after that call succeeds does it write one
 * event-log entry per group; a failed update returns 400 with the exception message.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.system.SystemRole;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("usergroup")
public class UserGroupResource extends ControllerResource{

	private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupResource.class);
	private static final String USER_GROUPS = "usergroups";
	private static final String USER_GROUP_NAME_KEY = "name";
	private static final String USER_GROUP_PRIORITY_KEY = "priority";
	private static final String USER_GROUP_LIST = "usergrouplist";
	/**
	 * Priority value, compared without case, that marks a group as reset back to the available
	 * list in the event log.
	 */
	private static final String DEFAULT = "default";
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllUserGroups() throws Exception {
		LOGGER.info("REST API: Get User Groups");
		try {
			UserGroupService service = get(UserGroupService.class);
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode root = mapper.createObjectNode();
			ArrayNode nodes = mapper.createArrayNode();
			List<UserGroupDTO> list = service.getUserGroups();
			if (list == null) {
				// A null list gives 200 with an empty body rather than an empty "usergroups"
				// array.
				return ok().build();
			}
			for (int i = 0; i < list.size(); i++) {
				UserGroupDTO entry = list.get(i);
				ObjectNode node = mapper.createObjectNode();
				node.put(USER_GROUP_NAME_KEY, entry.getName());
				node.put(USER_GROUP_PRIORITY_KEY, entry.getPriority());
				nodes.add(node);
			}
			root.put(USER_GROUPS, nodes);
			return ok(root.toString()).build();
		} catch (Exception ex) {
			LOGGER.error("Config: Get User Groups exception: {}", ex.getMessage());
			// Logs only the message and rethrows, leaving the error response to the exception
			// handling above this resource.
			throw ex;
		}
	}
	
	@GET
	@Path(value="refresh")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllUserGroupsFromLDAPServer() throws Exception {
		LOGGER.info("REST API: Get User Groups from LDAP Server");
		LyncHAService haSvc = get(LyncHAService.class);
		// The check is skipped when no HA service is found or the node is not teamed, so a
		// standalone controller passes.
		if (haSvc != null && haSvc.isTeamed() && haSvc.getRole() != SystemRole.LEADER) {
			final String error = "Config: User Group Configuration must be done from the leader.";
			LOGGER.error(error);
			return ok("{ \"error\": \"User Group Configuration must be done from the leader.\"}").status(400).build();
		}
		try {
			UserGroupService service = get(UserGroupService.class);
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode root = mapper.createObjectNode();
			ArrayNode nodes = mapper.createArrayNode();
			// Rendered the same way as in getAllUserGroups, but the list comes from
			// refreshUserGroups.
			List<UserGroupDTO> list = service.refreshUserGroups();
			if (list == null) {
				return ok().build();
			}
			for (int i = 0; i < list.size(); i++) {
				UserGroupDTO entry = list.get(i);
				ObjectNode node = mapper.createObjectNode();
				node.put(USER_GROUP_NAME_KEY, entry.getName());
				node.put(USER_GROUP_PRIORITY_KEY, entry.getPriority());
				nodes.add(node);
			}
			root.put(USER_GROUPS, nodes);
			return ok(root.toString()).build();
		} catch (Exception ex) {
			LOGGER.error("Config: Get User Groups from LDAP Server exception: {}", ex.getMessage());
			throw ex;
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateUserGroupsPriority(final String usergrouplist) throws Exception {
		LOGGER.info("REST API: Update User Group and Priority");
		LyncHAService haSvc = get(LyncHAService.class);
		if (haSvc != null && haSvc.isTeamed() && haSvc.getRole() != SystemRole.LEADER) {
			final String error = "Config: User Group Configuration must be done from the leader.";
			LOGGER.error(error);
			return ok("{ \"error\": \"User Group Configuration must be done from the leader.\"}").status(400).build();
		}
		ObjectMapper mapper = new ObjectMapper();
		JsonNode userGroupListJson = parse(mapper, usergrouplist, "User-Groups");
		
		try {
			List<UserGroupDTO> userGroupDTOList = new ArrayList<UserGroupDTO>();
			// path returns a missing node, not null, when the key is absent. A body without
			// "usergrouplist" then skips both loops and sends an empty list to the update.
			JsonNode value = userGroupListJson.path(USER_GROUP_LIST);
			if (value.isArray()) {
				LOGGER.info(value.toString());
				Iterator<JsonNode> userGrpArray = value.elements();
				while (userGrpArray.hasNext()) {
					JsonNode grpNode = userGrpArray.next();
					// Entries lacking either "name" or "priority" are skipped without error;
					// asText turns a numeric priority such as 3 into "3".
					if (grpNode.path("name").isMissingNode() || grpNode.path("priority").isMissingNode()) {
						continue;
					}
					String name = grpNode.get("name").asText();
					String priority = grpNode.get("priority").asText();
					
					UserGroupDTO userGroupDto = new UserGroupDTO();
					userGroupDto.setName(name);
					userGroupDto.setPriority(priority);
					userGroupDTOList.add(userGroupDto);
				}	
			}
			UserGroupService service = get(UserGroupService.class);
			try {
				service.updateUserGroupsPriorities(userGroupDTOList);
			} catch (Exception ex) {
				LOGGER.error("Update User Group Priorities exception: {}", ex.getMessage());
				EventLogUtils.logErrorEvent("Update User Group Priorities failed.", EventLogArea.CONFIGURATION);
				// Building the body with ObjectNode.put lets Jackson escape any quotes in the
				// exception message.
				return ok(mapper.createObjectNode().put("error", "Could not update User Group Priorities. " + ex.getMessage()).toString()).status(400).build();
			}
			// Repeats the first loop's skip rule so the event log lists exactly the groups that
			// were sent to the update.
			if (value.isArray()) {
				Iterator<JsonNode> userGrpArray = value.elements();
				while (userGrpArray.hasNext()) {
					JsonNode grpNode = userGrpArray.next();
					if (grpNode.path("name").isMissingNode() || grpNode.path("priority").isMissingNode()) {
						continue;
					}
					//TODO: Refactor to avoid duplicate looping
					String name = grpNode.get("name").asText();
					String priority = grpNode.get("priority").asText();
					// Priority "Default" logs the reset message, while priority "2" logs that the
					// group was assigned priority 2.
					if (priority.equalsIgnoreCase(DEFAULT)){
						EventLogUtils.logInfoEvent(String.format("[%s] user group priority reset and moved to available user group list.", name), EventLogArea.CONFIGURATION);
					}
					else {
						EventLogUtils.logInfoEvent(String.format("User group [%s] assigned to [%s] priority." , name, priority), EventLogArea.CONFIGURATION);
					}
				}
			}
			return ok().build();
		} catch (Exception ex) {
			LOGGER.error("Config: Update User Group Priorities exception: {}", ex.getMessage());
			throw ex;
		}
	}
	
}
