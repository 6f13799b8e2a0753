/*
 * Keeps user-group priorities and per-datapath session records in cluster-wide distributed maps,
 * backed by a database and filled from LDAP directory queries. Activation registers serializers,
 * opens the distributed maps, attaches listeners that copy distributed changes into local maps,
 * loads stored data and schedules a polling task. A user lookup first checks a local user-to-group
 * map. On a miss it runs a short LDAP query on the executor, and the poller retries users still
 * unresolved. Priority changes go to the database first and then spread to user mappings and to
 * the sessions recorded under the affected group. Session records are likewise written to the
 * database before the distributed map is republished.
 */
package com.hp.lyncqos.bl;

import com.hp.api.ServiceNotAvailableException;
import com.hp.lyncqos.ad.ConnectionDetails;
import com.hp.lyncqos.ad.ConnectionFailureException;
import com.hp.lyncqos.ad.LdapConnectConfig;
import com.hp.lyncqos.ad.ProviderType;
import com.hp.lyncqos.ad.QueryProvider;
import com.hp.lyncqos.ad.UserGroup;
import com.hp.lyncqos.ad.UserQueryService;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.dao.api.DatapathSessionDatabaseService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.dao.api.UserGroupDatabaseService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.dto.LdapDTO;
import com.hp.lyncqos.model.dto.SessionForDpIdInfo;
import com.hp.lyncqos.model.dto.SessionsForDpId;
import com.hp.lyncqos.model.dto.UserGroupDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.EntryEvent;
import com.hp.util.dcord.EntryListener;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component; its eight MANDATORY_UNARY DYNAMIC references can be rebound at
 * runtime through the bind/unbind pairs below, which is why those fields are volatile.
 */
@Component(enabled = true)
@Service
public class UserGroupManager implements UserGroupService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(UserGroupManager.class);

	/**
	 * Priorities are compared as plain, case-sensitive strings. Only HIGH, MEDIUM and LOW are
	 * ranked by the ranking methods; DEFAULT marks a group with no assigned rank, and the lookup
	 * and polling paths do not cache a user whose best group carries it.
	 */
	private static final String DEFAULT = "default";
	private static final String HIGH = "high";
	private static final String MEDIUM = "medium";
	private static final String LOW = "low";
	/**
	 * Application id passed to appService.state; the cache listeners ignore every event unless
	 * this application is ACTIVE, and deactivate reports critical health only while it is ACTIVE.
	 */
	private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";
	
	/**
	 * Polling schedule in TIME_UNIT (milliseconds): the first run starts 5 ms after scheduling and
	 * later runs start every 3000 ms.
	 */
	public static final long START_DELAY = 5;
	public static final long PERIOD = 3000;
	/**
	 * How long a caller of getUserGroupWithHighestPriority waits, in milliseconds, for the LDAP
	 * query future before giving up on this call.
	 */
	public static final long WAIT_PERIOD = 100;
	public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	/**
	 * SimpleDateFormat is not thread-safe, so getUserGroupsFromLDAP formats only inside a block
	 * synchronized on this instance; it is used only to timestamp log lines.
	 */
	public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
	"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * The pool runs both the periodic UserGroupThread and submitted LDAPQueryTask instances; with
	 * two threads a per-user query can run while a poll is in progress.
	 */
	public static final int CORE_POOL_SIZE = 2;
	public static final String THREAD_FACTORY_NAME = "VegaUserGroupPollDaemon";

	/**
	 * Namespace names for the distributed maps; every cluster node that asks the coordination
	 * service for the same name gets the same shared map.
	 */
	private static final String USERGROUP_MAP = "USER_GROUP_CACHE";
	private static final String USER_TO_USERGROUP_MAP = "USER_TO_USERGROUP_CACHE";
	private static final String USER_TO_USERGROUP_LIST = "USER_TO_USERGROUP_LIST";
	private static final String USER_QUERY_ATTEMPT_COUNT = "USER_QUERY_ATTEMPT_COUNT";
	private static final String SESSION_PRIORITY_MEDIA_MAP = "SESSION_PRIORITY_MEDIA_MAP";

	/**
	 * Group name to group (with its priority); filled by loadCache on the leader, extended and
	 * pruned by refreshUserGroups, and updated by updateUserGroupsPriorities.
	 */
	protected DistributedMap<String, UserGroupDTO> userGrpCache;
	/**
	 * Username to the user's best-ranked group. Its listener copies adds and removes into
	 * userToUsrGrpLocalCache, which is what lookups actually read.
	 */
	protected DistributedMap<String, UserGroupDTO> userToUsrGrpCache;
	/**
	 * Username to the full group list from that user's last LDAP query;
	 * updateUserToUserGroupMapping reads it to rerank a user after a group's priority changes.
	 */
	protected DistributedMap<String, List<UserGroupDTO>> userToUsrGrpList;
	/**
	 * Username to the number of poll attempts made for it; having a key here is what puts a user
	 * on the poller's list of pending users.
	 */
	protected DistributedMap<String, Integer> userQueryAttemptCountMap;
	/**
	 * Datapath id to that datapath's sessions, keyed by session id inside SessionsForDpId.
	 */
	protected DistributedMap<String, SessionsForDpId> sessionsPriorityMediaDistMap;
	/**
	 * Filled only through UserToUsrGrpCacheListener (and cleared by refreshUserGroups), so a user
	 * appears here only after the distributed put raises an added event on this node.
	 */
	Map<String, UserGroupDTO> userToUsrGrpLocalCache = new ConcurrentHashMap<String, UserGroupDTO>();

	/**
	 * Local mirror of sessionsPriorityMediaDistMap, filled by loadCache and
	 * SessionForDpIdCacheListener. It is a synchronized map, so its key set is copied inside
	 * synchronized blocks before iteration.
	 */
	private Map<String, SessionsForDpId> sessionsPriorityMediaMap = Collections.synchronizedMap(new TreeMap<String, SessionsForDpId>());
	
	private static final Namespace NAMESPACE_USERGROUP_MAP = Namespace
			.valueOf(USERGROUP_MAP);
	private static final Namespace NAMESPACE_USER_TO_USERGROUP_MAP = Namespace
			.valueOf(USER_TO_USERGROUP_MAP);
	private static final Namespace NAMESPACE_USER_TO_USERGROUP_LIST = Namespace
			.valueOf(USER_TO_USERGROUP_LIST);
	private static final Namespace NAMESPACE_USER_QUERY_ATTEMPT_COUNT = Namespace
			.valueOf(USER_QUERY_ATTEMPT_COUNT);
	private static final Namespace NAMESPACE_SESSION_PRIORITY_MEDIA_MAP = Namespace
			.valueOf(SESSION_PRIORITY_MEDIA_MAP);

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile UserGroupDatabaseService userGroupDatabaseService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SessionQueryService sessionQueryService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile DatapathSessionDatabaseService datapathSessionDatabaseService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LdapProfileService ldapProfileService;

	/**
	 * Supplies the serializer registry and all five distributed maps; activate and deactivate
	 * dereference it directly, so it must be bound before either runs.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile CoordinationService coordinationService = null;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService lyncHAService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile AppService appService;

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile HealthService healthService;

	/**
	 * Created in activate, or lazily in getUserGroupWithHighestPriority when still null; shut down
	 * in deactivate.
	 */
	private ScheduledExecutorService executor = null;

	/**
	 * The periodic poll task; it keeps scratch collections in its own fields between runs.
	 */
	protected UserGroupThread ugThread;
	
	/**
	 * Kept as fields so that deactivate can unregister the same listener instances activate
	 * registered.
	 */
	EntryListener<String, SessionsForDpId> cacheListener = new SessionForDpIdCacheListener();
	EntryListener<String, UserGroupDTO> usrCacheListener = new UserToUsrGrpCacheListener();
	
	/**
	 * Identifier under which this component's health is monitored, updated and removed.
	 */
	private static final String APP_COMPONENT_ID = UserGroupManager.class
			.getCanonicalName();
	
	private final HealthMonitor healthMonitor = new HealthMonitor();

	/**
	 * Reads a cached value back with standard Java object deserialization and casts it to
	 * UserGroupDTO; the serializer built from it is registered for that class in activate.
	 */
	private static final StandardSerializer.ReadStrategy<UserGroupDTO> usergroupSerializingStratergy = new StandardSerializer.ReadStrategy<UserGroupDTO>() {
		@Override
		public UserGroupDTO read(ObjectInputStream in)
				throws ClassNotFoundException, IOException {
			return (UserGroupDTO) in.readObject();
		}
	};
	final Serializer<UserGroupDTO> usergroupSerializer = StandardSerializer
			.getInstance(usergroupSerializingStratergy);

	/**
	 * Same read strategy for SessionsForDpId values of the session map.
	 */
	private static final StandardSerializer.ReadStrategy<SessionsForDpId> sessionForDpIdSerializingStratergy = new StandardSerializer.ReadStrategy<SessionsForDpId>() {
		@Override
		public SessionsForDpId read(ObjectInputStream in)
				throws ClassNotFoundException, IOException {
			return (SessionsForDpId) in.readObject();
		}
	};
	final Serializer<SessionsForDpId> sessionForDpIdSerializer = StandardSerializer
			.getInstance(sessionForDpIdSerializingStratergy);

	/**
	 * The order matters: serializers are registered before the maps carrying these types are
	 * opened, and listeners are attached before loadCache so entries it publishes are copied into
	 * the local mirrors. Any exception in the block is logged and swallowed; the component still
	 * activates and the health monitor is still added, but the executor is then left unscheduled
	 * until a lookup creates it.
	 */
	@Activate
	public void activate() {
		
		LOGGER.info("Activating UserGroupManager.");

		try {
			coordinationService.registerSerializer(usergroupSerializer, UserGroupDTO.class);
			coordinationService.registerSerializer(sessionForDpIdSerializer,
					SessionsForDpId.class);
			this.userGrpCache = coordinationService
					.<String, UserGroupDTO> getMap(NAMESPACE_USERGROUP_MAP);
			this.userToUsrGrpCache = coordinationService
					.<String, UserGroupDTO> getMap(NAMESPACE_USER_TO_USERGROUP_MAP);
			this.userToUsrGrpList = coordinationService
					.<String, List<UserGroupDTO>> getMap(NAMESPACE_USER_TO_USERGROUP_LIST);
			this.userQueryAttemptCountMap = coordinationService
					.<String, Integer> getMap(NAMESPACE_USER_QUERY_ATTEMPT_COUNT);
			this.sessionsPriorityMediaDistMap = coordinationService
					.<String, SessionsForDpId> getMap(NAMESPACE_SESSION_PRIORITY_MEDIA_MAP);
			userToUsrGrpCache.register(usrCacheListener);
			sessionsPriorityMediaDistMap.register(cacheListener);
			
			// Loads groups and sessions from the database; on the leader it also repopulates the
			// distributed maps, and a database failure throws and skips the executor setup below.
			loadCache();

			// A non-null executor, for instance one set through setExecutor, is used as is and not
			// scheduled here.
			if (this.executor == null) {
				ugThread = createUserGroupThread();
				this.executor = createExecutor();
				// With fixed-rate scheduling a run that takes longer than PERIOD delays the next
				// one instead of overlapping it.
				this.executor.scheduleAtFixedRate(ugThread, START_DELAY,
						PERIOD, TIME_UNIT);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to load cache by querying DB!");
		}
		
		if(healthService != null)
		{
			healthService.addHealthMonitor(healthMonitor);
		}
		
	}

	/**
	 * shutdownNow interrupts a running poll and drops queued LDAP tasks. Listeners and serializers
	 * are then unregistered, and if the application is still ACTIVE while this component stops, a
	 * critical health status is published before the monitor is removed.
	 */
	@Deactivate
	public void deactivate() {
		LOGGER.info("Deactivating UserGroupManager.");
		if (executor != null)
			this.executor.shutdownNow();

		userToUsrGrpCache.unregister(usrCacheListener);
		sessionsPriorityMediaDistMap.unregister(cacheListener);
		coordinationService.unregisterSerializer(UserGroupDTO.class);
		coordinationService.unregisterSerializer(SessionsForDpId.class);
		
		Application.State state = appService.state(APP_LYNCQOS_ID);
		if (state == Application.State.ACTIVE) {
			LOGGER.error("Aruba Optimizer App UserGroup component deactivated");
            healthService.updateHealth(APP_COMPONENT_ID, Health.critical("Aruba Optimizer App UserGroup component deactivated"));
		}
		
		if(healthService != null)
		{
			healthService.removeHealthMonitor(APP_COMPONENT_ID);
		}

	}

	/**
	 * Plain setters for the referenced services; unlike the unbind methods further down they do no
	 * identity check.
	 */
	protected void setUserGroupDatabaseService(
			UserGroupDatabaseService userGroupDatabaseService) {
		this.userGroupDatabaseService = userGroupDatabaseService;
	}

	protected void setSessionQueryService(
			SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	protected void setDatapathSessionDatabaseService(
			DatapathSessionDatabaseService datapathSessionDatabaseService) {
		this.datapathSessionDatabaseService = datapathSessionDatabaseService;
	}

	protected void setLdapProfileService(LdapProfileService ldapProfileService) {
		this.ldapProfileService = ldapProfileService;
	}

	protected void setLyncHAService(LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void setCoordinationService(CoordinationService coSvc) {
		this.coordinationService = coSvc;
	}

	protected void setAppService(AppService appService) {
		this.appService = appService;
	}

	protected void setHealthService(HealthService healthService) {
		this.healthService = healthService;
	}

	/**
	 * Fetches the user groups and their priorities from the distributed
	 * cache. If the cache is empty, it might be the case that the cache has
	 * not been built yet.
	 * 
	 * @return userGrps - list of GroupDTO objects, or null on cache error.
	 */
	public List<UserGroupDTO> getUserGroups() {
		
		// Returns a fresh list copied from the cache values, in the map's iteration order
		// (unsorted, unlike refreshUserGroups). An empty list means the cache is not built yet;
		// null means reading the cache threw.
		List<UserGroupDTO> userGrps = null;

		try {
			userGrps = new ArrayList<UserGroupDTO>(userGrpCache.values());
		} catch (Exception snae) {
			LOGGER.debug("Exception Getting User grp values");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			
		}

		return userGrps;
	}

	/**
	 * Updates the database and the distributed cache with the updated
	 * priorities of the user groups.
	 * 
	 * @param updatedUsrGrps
	 *            , list of GroupDTO objects.
	 */
	public void updateUserGroupsPriorities(List<UserGroupDTO> updatedUsrGrps)
			throws Exception {

		// For each submitted group the cached entry is looked up by name; an unchanged priority is
		// skipped, a changed one is written to the database first and only on success replaced in
		// the cache and spread to user mappings. Example: cache {Eng: low, Ops: high}, input [Eng:
		// high, Ops: high] updates Eng only. An empty or unreachable cache returns without doing
		// anything.
		UserGroupDTO ugDto = null;
		boolean isSuccess = false;

		try {
			if (userGrpCache.isEmpty()) {
				LOGGER.warn("Cache is not yet built. Possible reason - Query to LDAP not yet done.");
				return;
			}
		} catch (Exception snae) {
			LOGGER.debug("Exception Checking Usr GRP Cache is empty. Possible Reasson - Memeber Down ");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			return;
		}
		// Groups are handled one at a time, so when a later group is missing and the method
		// throws, the earlier groups in the list are already committed.
		for (UserGroupDTO modUgDto : updatedUsrGrps) {
			try {
				ugDto = userGrpCache.get(modUgDto.getName());
			} catch (Exception snae) {
				LOGGER.debug("Error getting User grp name [{}] from Cache",modUgDto.getName());
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				return;
			}	
			if (ugDto != null) {
				// Only a priority change triggers the database write; other differences between
				// the submitted and cached objects are ignored.
				if (!modUgDto.getPriority().equals(ugDto.getPriority())) {
					isSuccess = addOrUpdateUserGroup(modUgDto);
				} else
					continue;
				if (isSuccess) {
					try {
						userGrpCache.remove(ugDto.getName());
						userGrpCache.put(modUgDto.getName(), modUgDto);
					} catch (Exception snae) {
						LOGGER.debug("Error Updating user group [{}] in Cache",modUgDto.getName());
						if (snae instanceof ServiceNotAvailableException)
							LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
					}
					// Moves users whose group lists contain this group, and the sessions recorded
					// under their old group, to the new priority.
					updateUserToUserGroupMapping(modUgDto);
				}
				// Reset so the next group's result is not read from this one.
				isSuccess = false;
			} else {
				LOGGER.error("User Group not found in cache for update!");
				LOGGER.debug("Missing User Group - {}", modUgDto.getName());
				// An unknown name aborts the whole update with an exception rather than adding the
				// group.
				throw new Exception("Cache Error - Not found in cache.");
			}
		}
	}

	/**
	 * Refreshes the cache by fetching the latest user groups from LDAP.
	 * Steps for queries: 1. If there are any newly added User Groups on LDAP,
	 * it must be added to the cache. 2. If there are any User Groups those
	 * have been deleted on LDAP, it must be removed from the cache.
	 * 
	 * @return the refreshed user groups, sorted by name.
	 */
	public List<UserGroupDTO> refreshUserGroups() throws Exception {

		// New groups from LDAP are added with DEFAULT priority, groups already cached keep their
		// stored priority, and cached groups missing from LDAP are removed from cache and
		// database. All per-user state is cleared first, so every user is resolved again on next
		// lookup. The result is the cache after these changes, sorted by name.
		LOGGER.info("Fetching latest list of User Groups from LDAP Server.");

		UserGroupDTO newUg = null;
		boolean found = false;
		List<UserGroupDTO> userGrpsList = null;
		List<String> delList = new ArrayList<String>();
		UserGroupDTO ugrpToDelete;
		List<LdapDTO> ldaps;
		try {
			ldaps = ldapProfileService.getLDAPProfiles();
			if (ldaps.isEmpty()) {
				LOGGER.info("LDAP Profile not configured. Add a profile and proceed with LDAP query.");
				// Thrown only to reach the catch below, which replaces it with the generic LDAP
				// error message.
				throw new Exception("LDAP Profile not configured.");
			}
			// A null username asks for every group; refreshed groups come back with DEFAULT
			// priority.
			userGrpsList = getUserGroupsFromLDAP(null);
		} catch (Exception e) {
			LOGGER.error("Error in fetching user groups from LDAP!");
			throw new Exception(
					"LDAP Error - Failed to fetch latest set of user groups.");
		}

		try {
			// Users are resolved again after a refresh, because their best group may belong to a
			// group that is being added or deleted.
			userToUsrGrpCache.clear();
			userToUsrGrpList.clear();
			userQueryAttemptCountMap.clear();
		} catch (Exception snae) {
			LOGGER.debug("Error Clearing Cache");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
		}

		// The local cache is cleared directly so lookups miss at once instead of waiting for
		// listener events.
		userToUsrGrpLocalCache.clear();

		/* Any new user group to be added in the cache will be added here */
		for (UserGroupDTO ug : userGrpsList) {
			UserGroupDTO ugCache = null;
			try {
				ugCache = userGrpCache.get(ug.getName());
			} catch (Exception snae) {
				LOGGER.debug("Error Getting UserGrp Name [{}] from Cache",ug.getName());
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}			
			
			// An existing entry is kept untouched, which is how a group keeps the priority already
			// assigned to it.
			if (ugCache != null)
				continue;
			else {
				LOGGER.debug("Adding new user group - {}", ug.getName());
				// The database write comes first; the cache entry is added only if the database
				// reports success.
				if (addOrUpdateUserGroup(ug)) {
					try {
						userGrpCache.put(ug.getName(), ug);
					} catch (Exception snae) {
						LOGGER.debug("Error Updating UserGrp [{}] in Cache",ug.getName());
						if (snae instanceof ServiceNotAvailableException)
							LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
					}
				}
			}
		}

		
		try {
			/* Checks for any user group deletion on LDAP and stores it here */
			for (UserGroupDTO ug : userGrpCache.values()) {
				found = false;
				for (UserGroupDTO ldapUg : userGrpsList) {
					if (ug.getName().equals(ldapUg.getName())) {
						found = true;
						break;
					}
				}
				if (!found)
					delList.add(ug.getName());
			}
		} catch (Exception snae) {
			LOGGER.debug("Error getting UserGrp Values in refreshUserGroups");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
		}
		
		/* Modifies cache to reflect deleted user groups */
		for (String ugname : delList) {
			LOGGER.debug("Deleting user group - {}", ugname);
			ugrpToDelete = null;
			try {
				ugrpToDelete = userGrpCache.get(ugname);
				userGrpCache.remove(ugname);
			} catch (Exception snae) {
				LOGGER.debug("Error Updating UsrGrpCache for [{}]",ugname);
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}			
			// A database failure here throws out of the refresh, leaving the remaining names in
			// delList undeleted.
			deleteUserGroup(ugrpToDelete);
		}

		List<UserGroupDTO> refreshedUgDtos = new ArrayList<UserGroupDTO>();
		try {
			for (UserGroupDTO ug : userGrpCache.values()) {
				refreshedUgDtos.add(ug);
			}
		} catch (Exception snae) {
			LOGGER.debug("Error UsrGrp Cache Values");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
		}
		
		// UserGroupComparator orders by name with String.compareTo, so the order is
		// case-sensitive.
		if (!refreshedUgDtos.isEmpty())
			Collections.sort(refreshedUgDtos, new UserGroupComparator());

		return refreshedUgDtos;
	}

	/**
	 * Looks for group associated with the user in cache. If not found, then
	 * queries the LDAP server through the executor, waiting a short time for
	 * the result. Takes care of ranking of groups when a user is part of
	 * multiple groups. If a default priority is assigned for the group, it
	 * does not add it to the cache.
	 * 
	 * @param username
	 *            Name used to login to workstation.
	 * @return userGroup UserGroupDTO object of the user group.
	 */
	@Override
	public UserGroupDTO getUserGroupWithHighestPriority(String username) {
		// A hit in the local cache returns at once. On a miss the user gets an attempt-count entry
		// (which enlists it for the poller), an LDAP query is submitted and awaited for
		// WAIT_PERIOD, and a non-default result is published to the distributed map. A timeout or
		// query failure returns null; the poller keeps retrying until the user is resolved or has
		// used three attempts.
		LOGGER.debug("User name - {}", username);
		UserGroupDTO grpForUsr = null;
		Integer countForUsr = null;
		try {
			grpForUsr = userToUsrGrpLocalCache.get(username);
		} catch (Exception snae) {
			LOGGER.debug("Error getting User Grp Info for [{}]",username);
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
		}
		if (grpForUsr != null) {
			LOGGER.debug("User Group from Cache - {}", grpForUsr.getName());
			return grpForUsr;
		} else {
			try {
				countForUsr = userQueryAttemptCountMap.get(username);
			} catch (Exception snae) {
				LOGGER.debug("Error Getting Count for user [{}]",username);
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}
			
			// Creating the zero count is what enlists the user for UserGroupThread; an existing
			// count is left as it is so earlier attempts still count.
			if (countForUsr == null) {
				countForUsr = 0;
				try {
					userQueryAttemptCountMap.put(username, countForUsr);
				} catch (Exception snae) {
					LOGGER.debug("Error Updating Count[{}] for user [{}]",countForUsr,username);
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}				
			}
			
			if (username != null && !username.equals("")) {
				// Recreates and schedules the executor when activation did not get that far.
				if (this.executor == null) {
					LOGGER.error("Error case - Executor service is null. Re-initializing executor");
					ugThread = createUserGroupThread();
					this.executor = createExecutor();
					this.executor.scheduleAtFixedRate(ugThread, START_DELAY,
							PERIOD, TIME_UNIT);
				}
				try {
					Future<UserGroupDTO> future = executor
							.submit(new LDAPQueryTask(username));
					// A TimeoutException after 100 ms lands in the generic catch below; the
					// submitted query is not cancelled, but its result is not used by this call.
					grpForUsr = future.get(WAIT_PERIOD, TIME_UNIT);
					if (grpForUsr != null) {
						// A DEFAULT-priority group is returned to the caller but not cached, so
						// the poller keeps querying that user until its attempts run out.
						if (grpForUsr.getPriority().equals(DEFAULT)) {
							LOGGER.debug(
									"User Group - {}, assigned for user - {}, with default priority",
									grpForUsr.getName(), username);
						} else {
							LOGGER.debug(
									"User Group - {}, assigned for user - {}, with priority - {}",
									grpForUsr.getName(), username,
									grpForUsr.getPriority());
							try {
								// The local cache is filled from this put through the listener's
								// added event, not directly.
								userToUsrGrpCache.put(username, grpForUsr);
							} catch (Exception snae) {
								LOGGER.debug("Error Updating Key[{}] value [{}] priority [{}] in USerGrpCache",username,grpForUsr.getName(),grpForUsr.getPriority());
								if (snae instanceof ServiceNotAvailableException)
									LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
							}
						}
					} else {
						LOGGER.debug(
								"User Group not assigned for the userame {} yet.",
								username);
					}
				} catch (RuntimeException re) {
					LOGGER.error("Runtime Exception : {}", re.getMessage());
					// Unchecked exceptions reach the caller; checked ones (timeout, execution,
					// interruption) are only logged.
					throw re;
				} catch (Exception e) {
					LOGGER.warn("Error in querying LDAP for user groups.");
				}
			}
		}

		if (grpForUsr != null)
			return grpForUsr;
		else
			return null;
	}

	/**
	 * Returns the list of session IDs for the priority and media type
	 * requested. It looks into the cache and gives the lists. If no active
	 * sessions exists for this priority/media info combination it returns an
	 * empty list.
	 * 
	 * @param priority
	 *            medium or low.
	 * @param mediaType
	 *            AUDIO or VIDEO or SHARING
	 * @param datapathId
	 *            srcDpid for the priority / media Map
	 * @return sessionIds List of session ID.
	 */
	@Override
	public List<String> getSessionIdsWithPriority(String priority,
			String mediaType, String datapathId) {
		// Reads the distributed map directly and returns the ids whose priority and media type
		// both match exactly, in reverse of the inner map's iteration order. Any null argument or
		// an unknown datapath gives an empty list.
		LOGGER.debug("Priority : {}, Media: {}, DpID: {}", priority, mediaType,
				datapathId);
		List<String> sessionIds = new ArrayList<String>();

		if (priority == null || mediaType == null || datapathId == null)
			return sessionIds;

		SessionsForDpId sessionsForPriMedia = sessionsPriorityMediaDistMap
				.get(datapathId);
		if (sessionsForPriMedia == null) {
			LOGGER.debug(
					"session priority media map does not contain any sessions for dpid {}",
					datapathId);
			return sessionIds;
		}

		for (SessionForDpIdInfo dto : sessionsForPriMedia
				.getSessionDetailsMap().values()) {
			if (dto.getPriority().equals(priority)
					&& dto.getMediaType().equals(mediaType)) {
				LOGGER.debug("Matching session id : {}", dto.getSessionId());
				sessionIds.add(dto.getSessionId());
			}
		}

		Collections.reverse(sessionIds);

		return sessionIds;
	}

	@Override
	public boolean addToSessionsPriorityMediaMap(String sessionId,
			String datapathId, String mediaType, String caller, String priority) {
		// The database record is written first; if that fails, false is returned and no map is
		// touched. Otherwise the datapath's SessionsForDpId is read, the session is added or
		// replaced by id, and the whole value is put back. Example: datapath A holding {s1} plus
		// s2 publishes {s1, s2} under A.
		LOGGER.debug("Being added to the map : {}, {}, {}, {}, {}", sessionId,
				datapathId, mediaType, caller, priority);
		SessionForDpIdInfo dto = createSessionForDpidDTO(
				datapathId, mediaType, sessionId, caller, priority);
		try {
			datapathSessionDatabaseService
					.addDpIdSession(dto);
		} catch (Exception e) {
			LOGGER.error("Record not added to DB, hence not adding to cache");
			return false;
		}
		LOGGER.debug("SessionForDpIdDTO : {}, {}", dto.getSessionId(),
				dto.getDatapathId());
		LOGGER.debug("sessionsPriorityMediaDistMap : {}",
				sessionsPriorityMediaDistMap);

		SessionsForDpId sessionsForMediaPri = this.sessionsPriorityMediaDistMap
				.get(datapathId);
		// First session for this datapath: a new holder with a one-entry map is published.
		if (sessionsForMediaPri == null) {
			LOGGER.debug("First time for {}, list is null, hence creating",
					datapathId);
			Map<String, SessionForDpIdInfo> value = new HashMap<String, SessionForDpIdInfo>();
			value.put(sessionId, dto);
			sessionsForMediaPri = new SessionsForDpId();
			sessionsForMediaPri.setSessionDetailsMap(value);
			// add this to the distributed map
			this.sessionsPriorityMediaDistMap.put(datapathId,
					sessionsForMediaPri);
			return true;
		} else {
			LOGGER.debug("Size of inner map before addition : {}",
					sessionsForMediaPri.getSessionDetailsMap().size());
			Map<String, SessionForDpIdInfo> map = sessionsForMediaPri
					.getSessionDetailsMap();
			// An existing session id is overwritten, so re-adding a session replaces its priority,
			// media type and caller.
			map.put(sessionId, dto);
			LOGGER.debug("Size of inner map after addition : {}",
					sessionsForMediaPri.getSessionDetailsMap().size());
			sessionsForMediaPri.setSessionDetailsMap(map);
			// publish
			this.sessionsPriorityMediaDistMap.put(datapathId,
					sessionsForMediaPri);
		}
		LOGGER.debug("Added {} - {} DTO obj to the dist map", dto.getSessionId(), dto.getDatapathId());
		return true;
	}

	@Override
	public void deleteFromSessionsPriMediaMap(String sessionId) {
		// Delegates to the one-argument overload, which searches every datapath for the id.
		deleteSessionInfo(sessionId);
	}

	@Override
	public void deletePreemptedSessionsFromMap(List<Flow> flows) {
		if (flows == null || flows.isEmpty())
			return;

		for (Flow flow : flows) {
			// Each flow is removed from the datapath it came from, using that flow's source dpid.
			deleteSessionInfo(flow.getSourceDpid(), flow.getSessionId());
		}

	}
	
	/**
	 * Looks the session up in the local mirror rather than the distributed map. The database
	 * delete comes first; if it fails, both maps are left as they were. On success the session is
	 * removed from the mirror's inner map, and that same holder is republished to the distributed
	 * map.
	 */
	private void deleteSessionInfo(String srcDpid, String sessionId) {
		LOGGER.info("deleteSessionInfo for srcDpid {}, sessionId {}", srcDpid,
				sessionId);

		// get current copy from the local map
		SessionsForDpId sessionsForDpid = this.sessionsPriorityMediaMap
				.get(srcDpid);
		if (sessionsForDpid == null) {
			LOGGER.debug("No sessions found for srcDpid {}", srcDpid);
			return;
		}
		Map<String, SessionForDpIdInfo> sessionDetailsMap = sessionsForDpid
				.getSessionDetailsMap();

		SessionForDpIdInfo dto = sessionDetailsMap
				.get(sessionId);
		if (dto == null) {
			LOGGER.debug("Session {} not found for srcDpid {}", sessionId, srcDpid);
			return;
		}

		try {
			datapathSessionDatabaseService
					.deleteDpIdSession(dto);
		} catch (Exception e) {
			LOGGER.error("Could not delete DTO for {} from DB.",
					dto.getSessionId());
			return;
		}

		// Modifies the holder held by the local mirror before it is published, so this node sees
		// the removal before the listener event arrives.
		sessionDetailsMap.remove(sessionId);

		// publish updated to the distributed
		this.sessionsPriorityMediaDistMap.put(srcDpid, sessionsForDpid);
		LOGGER.info("Removing {} {} from cache ", srcDpid, dto.getSessionId());
	}

	// Util Methods:
	public void loadCache() throws Exception
	{
		// Groups come from the database; if it has none they come from LDAP (all DEFAULT) and are
		// saved to the database as well, and an LDAP failure leaves the list empty. Stored
		// sessions are grouped by datapath into the local mirror on every node, but only the
		// leader clears and refills the distributed maps. Any failure reading the database is
		// rethrown with a generic message.
		boolean saveToDB = false;
		List<UserGroupDTO> userGrpsList = null;
		List<SessionForDpIdInfo> sessions = null;
		LOGGER.info("Loading user group cache on startup.");
		
		try {		
			userGrpsList = userGroupDatabaseService.getUserGroups();
			if (userGrpsList.isEmpty()) {
				saveToDB = true;
				try {
					userGrpsList = getUserGroupsFromLDAP(null);
				} catch (Exception e) {
					LOGGER.error("Error in querying LDAP for getting user groups!");
					userGrpsList = new ArrayList<UserGroupDTO>();
				}
			}
			
			// Sessions are grouped by datapath id: s1@A, s2@B, s3@A gives A → {s1, s3} and B →
			// {s2}. The nested loops cost datapaths times sessions.
			sessions = datapathSessionDatabaseService.getSessionsForDpids();
			Set<String> dpIds = new HashSet<String>();
			for (SessionForDpIdInfo dto : sessions) {
				dpIds.add(dto.getDatapathId());
			}
			
			for (String dpid : dpIds) {
				Map<String, SessionForDpIdInfo> sMap = new HashMap<String, SessionForDpIdInfo>();
				for (SessionForDpIdInfo dto : sessions) {
					if (!dto.getDatapathId().equals(dpid))
						continue;
					else
						sMap.put(dto.getSessionId(), dto);
				}
				SessionsForDpId sessionsForDpId = new SessionsForDpId();
				sessionsForDpId.setSessionDetailsMap(sMap);
				sessionsPriorityMediaMap.put(dpid, sessionsForDpId);
			}
			
			// Followers stop here with only their local mirror filled; the distributed maps are
			// left to the leader.
			if(lyncHAService.getRole() != SystemRole.LEADER) {
				return;
			}
			// Clearing first means groups and datapaths no longer in the database do not survive a
			// leader restart.
			userGrpCache.clear();
			sessionsPriorityMediaDistMap.clear();
			for (UserGroupDTO ug : userGrpsList) {
				try {
					if (saveToDB) {
						// Groups that came from LDAP are cached only after the database accepts
						// them; groups read from the database are cached directly.
						if (addOrUpdateUserGroup(ug)) {
							userGrpCache.put(ug.getName(), ug);
						}
					} else {
							userGrpCache.put(ug.getName(), ug);
					}
				} catch (Exception snae) {
					LOGGER.debug("Error updating Ugroup [{}] in Cache",ug.getName());
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}				
			}
			
			// The grouping is rebuilt into new HashMaps, so the distributed entries do not share
			// inner maps with the local mirror filled above.
			for (String dpid : dpIds) {
				Map<String, SessionForDpIdInfo> sMap = new HashMap<String, SessionForDpIdInfo>();
				for (SessionForDpIdInfo dto : sessions) {
					if (!dto.getDatapathId().equals(dpid))
						continue;
					else
						sMap.put(dto.getSessionId(), dto);
				}
				SessionsForDpId sessionsForDpId = new SessionsForDpId();
				sessionsForDpId.setSessionDetailsMap(sMap);
				sessionsPriorityMediaDistMap.put(dpid, sessionsForDpId);
			}
		} catch (Exception e) {
			LOGGER.error("Error in querying DB for getting user groups!");
			throw new Exception("DB Error - Failed to get user groups from DB.");
		}
	}
	/**
	 * Queries LDAP Server to fetch user groups for a given user. If the
	 * username is null, then it fetches all user groups from LDAP. If it is not
	 * null, then it queries for a particular user.
	 * 
	 * @param username
	 *            , Name used to login to workstation.
	 * @return user groups found on the reachable LDAP servers.
	 */
	protected List<UserGroupDTO> getUserGroupsFromLDAP(String username)
			throws Exception {
		// Every configured profile is tried; unreachable ones are skipped and the others' results
		// are concatenated, so a group found on two servers appears twice. When loading all
		// groups, any query error is rethrown. For a single user, errors are logged and that
		// profile adds nothing. The user's list is also stored in userToUsrGrpList, and each
		// reachable profile overwrites it, so it ends up holding the last reachable profile's
		// list.
		boolean reachable = false;
		boolean isRefreshed = false;
		List<UserGroupDTO> ugFromLdap = new ArrayList<UserGroupDTO>();
		List<UserGroupDTO> tmpUgList = new ArrayList<UserGroupDTO>();

		Set<UserGroup> ugSet = null;
		UserQueryService uqs = null;
		String timestamp;

		List<LdapDTO> ldaps = ldapProfileService.getLDAPProfiles();
		if (ldaps.isEmpty())
			return ugFromLdap;
		for (LdapDTO dto : ldaps) {
			reachable = ldapProfileService.isLDAPReachable(dto);
			if (reachable) {
				tmpUgList = new ArrayList<UserGroupDTO>();
				uqs = getQueryServiceForLDAP(dto);
				try {
					// Locks the shared formatter because the poll thread and query tasks can call
					// this at the same time.
					synchronized (DATE_FORMAT) {
						timestamp = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
					}
					if (username == null) {
						LOGGER.debug("LDAP server queried for fetching all user groups at {}", timestamp);
						ugSet = uqs.getGroups();
						// Stays true for later profiles in the loop, so every group in a full
						// refresh is converted with DEFAULT priority.
						isRefreshed = true;
					} else {
						LOGGER.debug("LDAP server queried for fetching user groups for a user at {}", timestamp);
						ugSet = uqs.getUserGroups(username);
					}
					
					// For a user query, each group takes its priority from userGrpCache; groups
					// not in that cache get DEFAULT.
					tmpUgList = convertUserGroups(ugSet, isRefreshed);
					if (username != null) {
						try {
							userToUsrGrpList.put(username, tmpUgList);
						} catch (Exception snae) {
							LOGGER.debug("Error Updating [{}] in UsrToUsrGrpList",username);
							if (snae instanceof ServiceNotAvailableException)
								LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
						}				
					}
				} catch (ConnectionFailureException connExp) {
					LOGGER.error("Connection failed. Check your credentials and try again!");
					if (username == null)
						throw connExp;
				} catch (Exception e) {
					LOGGER.error("Error in querying LDAP for getting user groups!");
					if (username == null)
						throw e;
				}
				ugFromLdap.addAll(tmpUgList);
			} else {
				LOGGER.info("LDAP profile configured is not reachable.");
			}
		}

		return ugFromLdap;
	}

	/**
	 * Gets the instance of Query Service of LDAP provider, using the
	 * credentials of the given LDAP profile.
	 * 
	 * @param dto
	 *            , Configured LDAP profile object instance.
	 * @return query service for the LDAP server.
	 */
	protected UserQueryService getQueryServiceForLDAP(LdapDTO dto) {

		// Builds a simple-bind connection from the profile's user, domain, password and address,
		// and returns a new query service for it on each call.
		ConnectionDetails conn = new LdapConnectConfig.Builder()
				.user(dto.getUsername())
				.authType(LdapConnectConfig.AuthType.Simple)
				.domain(dto.getDomain())
				.password(dto.getPassword())
				.serverAddress(IpAddress.ip(dto.getIpAddress())).build();
		return QueryProvider.getQueryService(ProviderType.AD, conn);
	}

	/**
	 * Converts UserGroup list to Group list.
	 * 
	 * @param ugSet
	 *            , Set of User Group objects.
	 * 
	 * @return groupList, List of converted User Group object.
	 */
	private List<UserGroupDTO> convertUserGroups(Set<UserGroup> ugSet,
		boolean isRefreshed) {
		// In refresh mode every group gets DEFAULT. Otherwise each group takes the priority cached
		// under its name, or DEFAULT if it is uncached or the lookup throws. Example: user groups
		// Eng (cached high) and Temp (uncached) give [Eng: high, Temp: default]. A null set gives
		// an empty list, and the output follows the set's iteration order.
		String priority = null;
		
		List<UserGroupDTO> tmpUgList = new ArrayList<UserGroupDTO>();
		
		// Non existent user is fetched and returned
		if (ugSet == null) {
			return tmpUgList;
		}

		Iterator<UserGroup> iter = ugSet.iterator();
		while (iter.hasNext()) {
			UserGroup elem = iter.next();
			priority = null;
			if (isRefreshed) {
				priority = DEFAULT;
			} else {
				UserGroupDTO ugFromCache = null;
				try {
					ugFromCache = userGrpCache
							.get(elem.groupName());
				} catch (Exception snae) {
					LOGGER.debug("Error Getting UGrp [{}] from cache",elem.groupName());
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}
				if (ugFromCache != null) {
					priority = ugFromCache.getPriority();
				}
			}
			if (priority == null) {
				priority = DEFAULT;
			}
			UserGroupDTO tmpGrp = new UserGroupDTO();
			tmpGrp.setName(elem.groupName());
			tmpGrp.setPriority(priority);
			tmpUgList.add(tmpGrp);
		}
		LOGGER.debug("Set of user groups from LDAP server");
		for (UserGroupDTO ug : tmpUgList) {
			LOGGER.debug("Group name : {}", ug.getName());
		}
		return tmpUgList;
	}

	/**
	 * Gets the User Group with the highest priority. User can be part of
	 * multiple user groups. It finds out the group with the highest priority
	 * and returns that.
	 * 
	 * @param userGroups
	 *            , list of user groups associated with the user.
	 * @return userGroup, group associated with highest priority.
	 */
	private UserGroupDTO getUserGroupHighestPriority(
			List<UserGroupDTO> userGroups) {
		// Ranks high above medium above low and returns the first group in list order that has the
		// top rank present. When no group is ranked (for instance all DEFAULT), the first element
		// is returned. Example: [A: low, B: default, C: medium, D: medium] gives C. An empty list
		// gives null.
		String priority = null;
		UserGroupDTO highestPriGrp = null;
		List<String> priorities = new ArrayList<String>();

		if (userGroups.isEmpty()) {
			LOGGER.debug("No user group associated to the user found, returning null.");
			return null;
		}

		for (UserGroupDTO ug : userGroups) {
			priorities.add(ug.getPriority());
		}

		if (priorities.contains(HIGH))
			priority = HIGH;
		else if (priorities.contains(MEDIUM))
			priority = MEDIUM;
		else if (priorities.contains(LOW))
			priority = LOW;
		if (priority != null) {
			for (UserGroupDTO ug : userGroups) {
				if (priority.equals(ug.getPriority())) {
					highestPriGrp = ug;
					break;
				}
			}
		}

		if (highestPriGrp != null) {
			LOGGER.debug("Group with highest priority : {}",
					highestPriGrp.getName());
			return highestPriGrp;
		} else {
			return userGroups.get(0);
		}
	}

	/**
	 * Updates the local and distributed user group to user mapping cache
	 * informing that the particular user group priority has been modified.
	 * 
	 * @param userGroupDto
	 *            , Modified user group object.
	 */
	private void updateUserToUserGroupMapping(UserGroupDTO userGroupDto)
			throws Exception {
		// First pass: for each user whose stored list contains this group with a different
		// priority, the stale entry is replaced and the list staged in tmpMap. Second pass: each
		// staged list is written back; for users resolved locally the best group is recomputed,
		// the sessions under the previous group are updated to the new priority, and the
		// distributed user entry is replaced.
		UserGroupDTO updatedUsrGrp = null;
		Map<String, List<UserGroupDTO>> tmpMap = new LinkedHashMap<String, List<UserGroupDTO>>();
		List<UserGroupDTO> ugsForUser = null;

		if (userGroupDto == null)
			return;
		LOGGER.debug("Iterating and removing old user group from cache");
		try {
			for (Map.Entry<String, List<UserGroupDTO>> entry : userToUsrGrpList
					.entrySet()) {
				String user = entry.getKey();
				// The position of the matching entry is recorded so that entry, and no other, is
				// removed below.
				int index = -1;
				boolean found = false;
				ugsForUser = new ArrayList<UserGroupDTO>();
				try {
					ugsForUser = userToUsrGrpList.get(user);
				} catch (Exception snae) {
					LOGGER.debug("Error Getting UgrpList for user [{}]",user);
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}
				for (UserGroupDTO ugDto : ugsForUser) {
					++index;
					if (ugDto.getName().equals(userGroupDto.getName())) {
						if (!ugDto.getPriority()
								.equals(userGroupDto.getPriority())) {
							found = true;
							break;
						}
					}
				}
				if (found) {
					LOGGER.debug("Removing from userToUsrGrpList cache - {}",
							userGroupDto.getName());
					// The updated group moves to the end of the list, which matters for ties
					// because getUserGroupHighestPriority takes the first match. Example: [Eng:
					// low, Ops: medium] with Eng set to medium becomes [Ops: medium, Eng: medium],
					// and reranking picks Ops.
					ugsForUser.remove(index);
					ugsForUser.add(userGroupDto);
					tmpMap.put(user, ugsForUser);
				}
			}
		} catch (Exception snae) {
			LOGGER.error("Error:Getting Key Set From UsrToUsrGrpList");
			if (snae instanceof ServiceNotAvailableException)
				LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
		}
		
		for (Map.Entry<String, List<UserGroupDTO>> entry : tmpMap.entrySet()) {
			String user = entry.getKey();
			UserGroupDTO tempUsr = null;
			try {
				// Remove then put replaces the whole list entry in the distributed map.
				userToUsrGrpList.remove(user);
				userToUsrGrpList.put(user, tmpMap.get(user));
			} catch (Exception snae) {
				LOGGER.debug("Error updating user [{}] to UsrToUsrGrpList",user);
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}
			try {
				tempUsr = userToUsrGrpLocalCache.get(user);
			} catch (Exception snae) {
				LOGGER.debug("Error Getting User [{}] from ToUsrGrpCache",user);
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}
			if (tempUsr != null) {
				// If the cached group is the modified one, the user's updated group list is ranked
				// again. Otherwise the user keeps whichever group ranks higher, the modified one or
				// the one already cached. A tie or an unranked modified priority keeps the cached group.
				UserGroupDTO higherPriUg = tempUsr.getName().equals(
						userGroupDto.getName()) ? getUserGroupHighestPriority(tmpMap.get(user))
						: getHigherPriorityGroup(userGroupDto, tempUsr);
				// Sessions whose caller field equals the user's previously cached group name are
				// rewritten with the priority of the group chosen above.
				findAndUpdateSessionUserGroups(tempUsr.getName(), higherPriUg.getPriority());
				try {
					// Remove followed by put produces removed and added events, which the user
					// listener handles; its updated handler does nothing, so a plain overwrite
					// would leave the local cache stale.
					userToUsrGrpCache.remove(user);
					userToUsrGrpCache.put(user, higherPriUg);
				} catch (Exception snae) {
					LOGGER.debug("Error updating User [{}] Priority [{}] in ToUsrGrpCache",user,higherPriUg);
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}	
			}
		}
	}

	/**
	 * Takes two UserGroupDTO objects, finds out the higher of the two and
	 * returns it. It follows the pattern H > M > L.
	 * 
	 * @param modifiedUg
	 *            , Modified object with new priority information.
	 * @param existingUg
	 *            , Old object with existing priority information.
	 * @return ug, Higher priority of two objects.
	 */
	private UserGroupDTO getHigherPriorityGroup(UserGroupDTO modifiedUg,
			UserGroupDTO existingUg) {
		// Examples: modified medium over existing low gives modified; medium over high, or high
		// over high, gives existing; a modified low or default always gives existing.
		UserGroupDTO ug = null;
		String modPri = modifiedUg.getPriority();
		String existPri = existingUg.getPriority();

		if (modPri.equals(HIGH)) {
			if (!existPri.equals(HIGH))
				ug = modifiedUg;
		} else if (modPri.equals(MEDIUM)) {
			if (existPri.equals(LOW))
				ug = modifiedUg;
		}

		if (ug == null)
			ug = existingUg;
		return ug;
	}

	/**
	 * Updates the local and distributed session-priority map with sessions recorded under the
	 * user group whose priority has been modified.
	 * 
	 * @param groupName
	 *            , UserGroup name the sessions were recorded under.
	 * @param priority
	 *            , Priority the sessions now take.
	 */
	private void findAndUpdateSessionUserGroups(String groupName, String priority)
			throws Exception {
		// Each matching session is deleted and then re-added with the new priority.
		List<SessionForDpIdInfo> dtos = getSessionUserGroupForCaller(groupName);
		for (SessionForDpIdInfo dto : dtos) {
			updateSessionsInSessionPriMediaMap(priority,
					dto.getSessionId());
		}
	}

	/**
	 * Deletes the sessions from both local and distributed cache if the session
	 * id supplied matches to the key.
	 * 
	 * @param sessionId
	 *            , Session key used for deletion.
	 */
	private SessionForDpIdInfo deleteSessionInfo(String sessionId) {
		// Scans a snapshot of the local mirror's datapath keys. For each datapath holding the id,
		// the session is deleted from the database and, on success, from the mirror's inner map; a
		// database failure only skips that datapath. All changed holders are published in one
		// putAll. The returned value is whatever the last datapath examined yielded for the id.
		LOGGER.debug("Session being removed from sessionsPriorityMediaMap : {}",
				sessionId);
		Map<String, SessionsForDpId> tmpMap = new LinkedHashMap<String, SessionsForDpId>();
		SessionForDpIdInfo dto = null;
		Set<String> keySet;
		// Iterating a synchronized map's key set requires its lock; copying the keys under the
		// lock lets the loop run without holding it while listeners change the map.
		synchronized (sessionsPriorityMediaMap) {
			keySet = new HashSet<String>(sessionsPriorityMediaMap.keySet());
		}
		Iterator<String> iter = keySet.iterator();
		String key;
		SessionsForDpId sessionsForDpId;
		Map<String, SessionForDpIdInfo> sessionDetails;
		while (iter.hasNext()) {
			key = iter.next();
			sessionsForDpId = sessionsPriorityMediaMap.get(key);
			if (sessionsForDpId == null)
				continue;
			sessionDetails = sessionsForDpId.getSessionDetailsMap();
			if (sessionDetails == null)
				continue;
			dto = sessionDetails.get(sessionId);
			if (dto == null)
				continue;			
			try {
				datapathSessionDatabaseService
						.deleteDpIdSession(dto);
			} catch (Exception e) {
				LOGGER.error("Could not delete DTO for {} from DB.",
						dto.getSessionId());
				continue;
			}
			LOGGER.info("Removing {} from cache", dto.getSessionId());
			sessionDetails.remove(sessionId);
			tmpMap.put(key, sessionsForDpId);
		}
		// With no match tmpMap is empty and nothing is published.
		sessionsPriorityMediaDistMap.putAll(tmpMap);
		return dto;
	}

	/**
	 * Adds or updates a user group into the database.
	 * 
	 * @param usergroupDto
	 *            , Instance of user group DTO object.
	 */
	private boolean addOrUpdateUserGroup(UserGroupDTO usergroupDto)
			throws Exception {
		// Returns the database service's own success flag. Any exception is replaced by a generic
		// one without the original cause, after logging.
		boolean isSuccess = false;

		try {
			isSuccess = userGroupDatabaseService
					.addOrUpdateUserGroup(usergroupDto);
			return isSuccess;
		} catch (Exception e) {
			LOGGER.error("Error in adding or updating user group in DB!");
			throw new Exception(
					"DB Error - Failed to perform user group add or update.");
		}
	}

	/**
	 * Deletes a user group from the database.
	 * 
	 * @param usergroupDto
	 *            , Name of the group to be deleted.
	 */
	private void deleteUserGroup(UserGroupDTO usergroupDto) throws Exception {
		// As with add, a database failure is logged and rethrown with a generic message.
		try {
			userGroupDatabaseService.deleteUserGroup(usergroupDto);
		} catch (Exception e) {
			LOGGER.error("Error in deleting user group from DB!");
			throw new Exception(
					"DB Error - Failed to perform user group deletion.");
		}
	}

	/**
	 * Collects the session details of a given caller from the
	 * sessionpriorityMedia map.
	 * 
	 * @param caller
	 *            , User to which the session request is meant for.
	 */
	private List<SessionForDpIdInfo> getSessionUserGroupForCaller(String caller)
			throws Exception {

		// Keys come from the local mirror, but session values are read from the distributed map,
		// so a datapath missing from either yields nothing.
		List<SessionForDpIdInfo> sessionIds = new ArrayList<SessionForDpIdInfo>();
		Iterator<String> iter;
		synchronized (sessionsPriorityMediaMap) {
			iter = new HashSet<String>(sessionsPriorityMediaMap.keySet()).iterator();
		}

		while (iter.hasNext()) {
			String key = iter.next();

			SessionsForDpId sessionsForDpId = this.sessionsPriorityMediaDistMap
					.get(key);
			if (sessionsForDpId == null)
				continue;

			for (SessionForDpIdInfo dto : sessionsForDpId
					.getSessionDetailsMap().values()) {
				// Exact, case-sensitive match on the caller field.
				if (dto.getCaller().equals(caller))
					sessionIds.add(dto);
			}

		}
		return sessionIds;
	}

	/**
	 * Replaces the details of a session in the sessionpriorityMedia map and
	 * the database with the given priority.
	 * 
	 * @param priority
	 *            , New priority of the session.
	 * @param sessionId
	 *            , Session ID used as key.
	 */
	private boolean updateSessionsInSessionPriMediaMap(String priority,
			String sessionId) {

		// Deletion runs first, through the database and both maps; if the datapath entry is then
		// gone or the database insert fails, false is returned and the deletion is not undone.
		SessionForDpIdInfo dto = deleteSessionInfo(sessionId);
		if (dto == null) {
			LOGGER.error("Session details to be deleted not found.");
			return false;
		}
		SessionForDpIdInfo newDto = createSessionForDpidDTO(
				dto.getDatapathId(), dto.getMediaType(), dto.getSessionId(),
				dto.getCaller(), priority);
		
		// Read again after deleteSessionInfo has published its change, so the new record is added
		// to the current holder.
		SessionsForDpId sessionsForDpId = sessionsPriorityMediaDistMap.get(dto
				.getDatapathId());
		if (sessionsForDpId == null)
			return false;
		try {
			datapathSessionDatabaseService
					.addDpIdSession(newDto);
		} catch (Exception e) {
			LOGGER.error("Record not added to DB, hence not adding to cache");
			return false;
		}
		sessionsForDpId.getSessionDetailsMap().put(sessionId, newDto);
		sessionsPriorityMediaDistMap.put(dto.getDatapathId(), sessionsForDpId);
		return true;

	}

	/**
	 * Creates SessionForDpIdDTO instances from in coming data.
	 * 
	 * @param dpid
	 *            , Datapath ID object.
	 * @param mediaType
	 *            , Media type AUDIO or VIDEO or SHARING.
	 * @param sessionId
	 *            , Session ID used as key.
	 * @param caller
	 *            , User to which the session request is meant for.
	 * @param priority
	 *            , Priority medium, high or low.
	 */
	private SessionForDpIdInfo createSessionForDpidDTO(String dpid,
			String mediatype, String sessionId, String caller, String priority) {
		SessionForDpIdInfo dto = new SessionForDpIdInfo();
		dto.setDatapathId(dpid);
		dto.setMediaType(mediatype);
		dto.setSessionId(sessionId);
		dto.setCaller(caller);
		dto.setPriority(priority);
		return dto;
	}

	/**
	 * Creates the scheduled executor that runs the user group thread and the
	 * LDAP query tasks.
	 */
	protected ScheduledExecutorService createExecutor() {
		// Threads are named after THREAD_FACTORY_NAME. The method is protected so the executor can
		// be replaced without changing activate.
		return Executors.newScheduledThreadPool(CORE_POOL_SIZE,
				NamedThreadFactory.namedThreads(THREAD_FACTORY_NAME));
	}

	/**
	 * If the service is unable to start executor thread for querying LDAP
	 * server, it reinitializes the thread. This may occur in error case of user
	 * group thread completely failing with error.
	 */
	protected UserGroupThread createUserGroupThread() {
		// The task is an inner instance bound to this manager and reads its maps and services
		// directly.
		return this.new UserGroupThread();
	}

	/**
	 * Checks if the service required for this bundle is available at present or
	 * not. If not, then the bundle is not fit to serve requests from other
	 * bundles.
	 * 
	 * @return String, message that the services are not available.
	 */
	private String areServicesHealthy() {
		// Returns null when every dependency it checks is bound, otherwise the message
		// HealthMonitor reports as critical; healthService itself is not checked.
		String healthy = null;

		if (appService == null || userGroupDatabaseService == null
				|| sessionQueryService == null
				|| datapathSessionDatabaseService == null
				|| ldapProfileService == null || lyncHAService == null 
				|| coordinationService == null)
			healthy = "Aruba Optimizer App UserGroup component dependent service not available";

		return healthy;
	}

	@Override
	public List<String> getPendingSessions(String datapathId) {
		// Returns every session id on the datapath regardless of priority or media type, in the
		// inner map's iteration order; a null or unknown datapath gives an empty list.
		LOGGER.info("Invoked getPendingSessions() dpid: {}", datapathId);
		List<String> sessionIds = new ArrayList<String>();

		if (datapathId == null)
			return sessionIds;

		SessionsForDpId sessionsForPriMedia = sessionsPriorityMediaDistMap
				.get(datapathId);
		if (sessionsForPriMedia == null) {
			LOGGER.info("No pending sessions for a given dpid {}", datapathId);
			return sessionIds;
		}
		Collection<SessionForDpIdInfo> dtos = sessionsForPriMedia
				.getSessionDetailsMap().values();

		for (SessionForDpIdInfo dto : dtos) {
			sessionIds.add(dto.getSessionId());
		}
		return sessionIds;
	}

	/**
	 * Accessors for the distributed maps. A map set here replaces the field only; it does not get
	 * the listeners activate registered.
	 */
	public DistributedMap<String, UserGroupDTO> getUserGrpCache() {
		return userGrpCache;
	}

	public void setUserGrpCache(
			DistributedMap<String, UserGroupDTO> userGrpCache) {
		this.userGrpCache = userGrpCache;
	}

	public DistributedMap<String, UserGroupDTO> getUserToUsrGrpCache() {
		return userToUsrGrpCache;
	}

	public void setUserToUsrGrpCache(
			DistributedMap<String, UserGroupDTO> userToUsrGrpCache) {
		this.userToUsrGrpCache = userToUsrGrpCache;
	}

	public DistributedMap<String, List<UserGroupDTO>> getUserToUsrGrpList() {
		return userToUsrGrpList;
	}

	public void setUserToUsrGrpList(
			DistributedMap<String, List<UserGroupDTO>> userToUsrGrpList) {
		this.userToUsrGrpList = userToUsrGrpList;
	}

	public DistributedMap<String, Integer> getUserQueryAttemptCountMap() {
		return userQueryAttemptCountMap;
	}

	public void setUserQueryAttemptCountMap(
			DistributedMap<String, Integer> userQueryAttemptCountMap) {
		this.userQueryAttemptCountMap = userQueryAttemptCountMap;
	}

	public DistributedMap<String, SessionsForDpId> getSessionsPriorityMediaDistMap() {
		return sessionsPriorityMediaDistMap;
	}

	public void setSessionsPriorityMediaDistMap(
			DistributedMap<String, SessionsForDpId> sessionsPriorityMediaDistMap) {
		this.sessionsPriorityMediaDistMap = sessionsPriorityMediaDistMap;
	}

	/**
	 * Setting a non-null executor before activation makes activate skip creating and scheduling
	 * its own.
	 */
	protected void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Each unbind clears its field only when the departing service is the one currently held, so a
	 * replacement bound before the old one is unbound is kept.
	 */
	protected void bindUserGroupDatabaseService(
			UserGroupDatabaseService userGroupDatabaseService) {
		this.userGroupDatabaseService = userGroupDatabaseService;
	}

	protected void unbindUserGroupDatabaseService(
			UserGroupDatabaseService service) {
		if (this.userGroupDatabaseService == service) {
			this.userGroupDatabaseService = null;
		}
	}

	protected void bindSessionQueryService(
			SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	protected void unbindSessionQueryService(SessionQueryService service) {
		if (this.sessionQueryService == service) {
			this.sessionQueryService = null;
		}
	}

	protected void bindDatapathSessionDatabaseService(
			DatapathSessionDatabaseService datapathSessionDatabaseService) {
		this.datapathSessionDatabaseService = datapathSessionDatabaseService;
	}

	protected void unbindDatapathSessionDatabaseService(
			DatapathSessionDatabaseService service) {
		if (this.datapathSessionDatabaseService == service) {
			this.datapathSessionDatabaseService = null;
		}
	}

	protected void bindLdapProfileService(
			LdapProfileService ldapProfileService) {
		this.ldapProfileService = ldapProfileService;
	}

	protected void unbindLdapProfileService(LdapProfileService service) {
		if (this.ldapProfileService == service) {
			this.ldapProfileService = null;
		}
	}

	protected void bindCoordinationService(
			 CoordinationService coordinationService) {
		this.coordinationService = coordinationService;
	}

	protected void unbindCoordinationService(CoordinationService service) {
		if (this.coordinationService == service) {
			this.coordinationService = null;
		}
	}

	protected void bindLyncHAService(
			LyncHAService lyncHAService) {
		this.lyncHAService = lyncHAService;
	}

	protected void unbindLyncHAService(LyncHAService service) {
		if (this.lyncHAService == service) {
			this.lyncHAService = null;
		}
	}

	protected void bindAppService(AppService appService) {
		this.appService = appService;
	}

	protected void unbindAppService(AppService service) {
		if (this.appService == service) {
			this.appService = null;
		}
	}

	protected void bindHealthService(HealthService healthService) {
		this.healthService = healthService;
	}

	protected void unbindHealthService(HealthService service) {
		if (this.healthService == service) {
			this.healthService = null;
		}
	}
	
	/**
	 * Reported healthy when areServicesHealthy finds every checked dependency bound, otherwise
	 * critical with that message.
	 */
	class HealthMonitor implements HealthMonitorable {
		@Override
	    public String id() {
            return APP_COMPONENT_ID;
	    }

		@Override
        public Health health() {
			String healthMsg= areServicesHealthy();
			if(healthMsg == null || healthMsg.length() == 0)
				 return Health.healthy();
			else
			     return Health.critical(healthMsg);
		}
	}

	/**
	 * Copies distributed user-to-group adds and removes into userToUsrGrpLocalCache; updates are
	 * ignored, which is why writers remove an entry before putting its replacement.
	 */
	private class UserToUsrGrpCacheListener implements
			EntryListener<String, UserGroupDTO> {

		@Override
		public void removed(EntryEvent<String, UserGroupDTO> entry) {
			if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;
			}
			userToUsrGrpLocalCache.remove(entry.getKey());
		}

		@Override
		public void added(EntryEvent<String, UserGroupDTO> entry) {
			if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;
			}
			userToUsrGrpLocalCache.put(entry.getKey(), entry.getValue());
		}

		@Override
		public void updated(EntryEvent<String, UserGroupDTO> entry) {
		}

	}

	/**
	 * Copies every add, update and removal of the distributed session map into
	 * sessionsPriorityMediaMap, so deletions on this node work from the latest published holders.
	 */
	private class SessionForDpIdCacheListener implements
			EntryListener<String, SessionsForDpId> {

		@Override
		public void removed(EntryEvent<String, SessionsForDpId> entry) {
			if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;
			}
			sessionsPriorityMediaMap.remove(entry.getKey());
		}

		@Override
		public void added(EntryEvent<String, SessionsForDpId> entry) {
			if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;
			}
			sessionsPriorityMediaMap.put(entry.getKey(), entry.getValue());
		}

		@Override
		public void updated(EntryEvent<String, SessionsForDpId> entry) {
			if (appService.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
				return;
			}
			sessionsPriorityMediaMap.put(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Orders groups by name using String.compareTo, which is case-sensitive; it is Serializable so
	 * it can be stored along with serialized collections.
	 */
	static class UserGroupComparator implements Comparator<UserGroupDTO>,
			Serializable {
		private static final long serialVersionUID = -4898302607707076968L;

		@Override
		public int compare(UserGroupDTO dto1, UserGroupDTO dto2) {
			return dto1.getName().compareTo(dto2.getName());
		}
	}

	/**
	 * Runs the per-user LDAP query and ranking on the executor so the caller can stop waiting
	 * after WAIT_PERIOD.
	 */
	class LDAPQueryTask implements Callable<UserGroupDTO> {
		private String username;

		LDAPQueryTask(String username) {
			this.username = username;
		}

		@Override
		public UserGroupDTO call() throws Exception {
			return getUserGroupHighestPriority(getUserGroupsFromLDAP(username));
		}
	}

	/**
	 * ugMap and removeKeys are fields reused on every run and cleared at its end;
	 * fetchUserGroupData is synchronized on this task so overlapping calls do not share them
	 * half-filled.
	 */
	class UserGroupThread implements Runnable {
		Map<String, UserGroupDTO> ugMap = new LinkedHashMap<String, UserGroupDTO>();
		List<String> removeKeys = new ArrayList<String>();

		protected synchronized void fetchUserGroupData() throws Exception {
			UserGroupDTO usrGrp = null;
			Integer count = 0;
			UserGroupDTO user_fromCache;
			try {
					// Walks the pending users. Users already resolved locally are skipped; others
					// below three attempts are queried and their count raised, and users at three
					// are staged for removal. Example: an unresolved user is queried with counts
					// 0, 1 and 2, and on the fourth run (count 3) it is removed. An LDAP failure
					// ends this pass early, but results staged so far are still applied below.
					for (String key : userQueryAttemptCountMap.keySet()) {
						user_fromCache = null;
						try {
							user_fromCache = userToUsrGrpLocalCache.get(key);
						} catch (Exception snae) {
							LOGGER.debug("Error getting User [{}] on ToUsrGrpCache:",key);
							if (snae instanceof ServiceNotAvailableException)
								LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
						}
						
						if (null != user_fromCache) {
							continue;
						} else {
							count =0;
							try {
								count = userQueryAttemptCountMap.get(key);
							} catch (Exception snae) {
								LOGGER.debug("Error getting Count for User [{}]",key);
								if (snae instanceof ServiceNotAvailableException)
									LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
							}								
							if (count < 3) {
								try {
									usrGrp = getUserGroupHighestPriority(getUserGroupsFromLDAP(key));
									count++;
									try {
									userQueryAttemptCountMap.put(key, count);
									} catch (Exception snae) {
										LOGGER.debug("Error Updating Count [{}] for user [{}]",count,key);
										if (snae instanceof ServiceNotAvailableException)
											LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
									}
								} catch (Exception e) {
									LOGGER.warn("Error in fetching data from LDAP.");
									throw new Exception(e);
								}
								// A null result is staged too; the loop below then removes the
								// user's distributed entry without writing a new one.
								ugMap.put(key, usrGrp);
							} else {
								removeKeys.add(key);
							}
						}
					}
				
			} catch (Exception snae) {
				LOGGER.error("Error getting KeySet on ToUsrGrpCache");
				if (snae instanceof ServiceNotAvailableException)
					LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
			}
			// Exhausted users lose both their cached group and their attempt count, so they stop
			// being polled until a lookup enlists them again.
			for (String key : removeKeys) {
				try {
					userToUsrGrpCache.remove(key);
					userQueryAttemptCountMap.remove(key);
				} catch (Exception snae) {
					LOGGER.debug("Error removing [{}] from ToUsrGrpCache, UsrQryAttmCnt",key);
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}					
			}
			for (String key : ugMap.keySet()) {
				UserGroupDTO modUg = ugMap.get(key);
				try {
					// Removing before putting produces the removed and added events the user
					// listener acts on.
					userToUsrGrpCache.remove(key);
				} catch (Exception snae) {
					LOGGER.debug("Error removing [{}] from ToUsrGrpCache",key);
					if (snae instanceof ServiceNotAvailableException)
						LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
				}				
				if (modUg != null) {
					// DEFAULT-priority results are not cached, so such users stay pending until
					// their attempts run out.
					if (!modUg.getPriority().equals(DEFAULT)) {
						try {
							userToUsrGrpCache.put(key, modUg);
						} catch (Exception snae) {
							LOGGER.debug("Error Updating Key[{}] User[{}] To ToUsrGrpCache",key,modUg.getName());
							if (snae instanceof ServiceNotAvailableException)
								LOGGER.debug("SNAE[{}]",snae.getLocalizedMessage());
						}	
					}
				}
			}
			if (ugMap.size() > 0)
				ugMap.clear();
			if (removeKeys.size() > 0)
				removeKeys.clear();
		}

		@Override
		public void run() {
			try {
				fetchUserGroupData();
			} catch (Exception e) {
				LOGGER.warn("Exception : UserGroup Thread run. - {}",e.getMessage());
			}
		}
	}

}//end UserGroupManager
