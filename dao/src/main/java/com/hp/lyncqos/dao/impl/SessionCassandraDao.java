/*
 * Persists call session records in one Cassandra CQL table through an Astyanax keyspace, and
 * creates the table on construction when it is absent. Writes are upserts keyed by session_id and
 * call_start that expire after the TTL, and the two DSCP updates write only their own caller or
 * callee columns of that row. Every read passes its rows through getOperationResult, which skips
 * rows lacking call_status and maps the rest to Session objects. The result then goes through
 * sortAndRemoveDuplicates, which keeps one Session per session id. Range reads and anonymization
 * walk the table page by page in partition token order, starting each page after the session_id of
 * the previous page's last row.
 */
package com.hp.lyncqos.dao.impl;

import com.hp.lyncqos.dao.util.CassandraUtils;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.VPNType;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.retry.ExponentialBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To store the Session information with Cassandra Store.
 */
public class SessionCassandraDao {

	/** Logger */
	private static final Logger log = LoggerFactory
			.getLogger(SessionCassandraDao.class);

	/** Constants */
	private static final String SESSION_TABLE = "lyncqos_session";
	/**
	 * Every SELECT fetches all columns, because getOperationResult reads each mapped column by
	 * name.
	 */
	private static final String SELECT_FIELDS = "*";

	/**
	 * Set once in the constructor and shared by every query this DAO builds.
	 */
	private Keyspace ks;
	/**
	 * Used only to derive ttl.
	 */
	private static final int days = 15;
	/**
	 * Worked value: 60 * 60 * 24 * 15 = 1,296,000 seconds, bound into the USING TTL clause of the
	 * upsert and of both DSCP updates.
	 */
	private static final int ttl = 60 * 60 * 24 * days; // 15 days
	/**
	 * Appears only as the LIMIT of SELECT_SESSIONS_IN_TIME_RANGE, so each round trip in
	 * getSessionsInRange fetches at most 1000 rows.
	 */
	private static final int LIMIT = 1000; // How many elements we want to read at a time
	/**
	 * Caps SELECT_SESSION and each token page in anonymizeData; anonymizeData also compares a
	 * page's row count with it to tell a full page from the final one.
	 */
	private static final int PAGE_SIZE = 1000; // Max number of session to return from cassandra
	/**
	 * First value bound to TOKEN(?) in getSessionsInRange; it is never reassigned, so every call
	 * starts its scan from the same point.
	 */
	private String initialToken = "";

	/** Index names in session table */
	private static final String INEDX_FIELD_QOE = "qoe";
	private static final String INEDX_FIELD_CALL_STATUS = "call_status";
	private static final String INEDX_FIELD_MEDIA_TYPE = "type";
	
	/**
	 * These index names appear only in the DROP INDEX statements; initTable creates the table
	 * without any index.
	 */
	private static final String CALL_STATUS_INDEX_NAME = "lyncqos_session_call_status_idx";
	private static final String QOE_INDEX_NAME = "lyncqos_session_qoe_idx";
	private static final String MEDIA_TYPE_INDEX_NAME = "lyncqos_session_type_idx";
	
	/**
	 * Quorum is used for every read and data write.
	 */
	private static final ConsistencyLevel consistencyQuorum = ConsistencyLevel.CL_QUORUM;
	/**
	 * ALL is used only for schema statements: table creation and the table and index drops.
	 */
	private static final ConsistencyLevel consistencyAll = ConsistencyLevel.CL_ALL;

	/**
	 * Every query is prepared against this column family to get string serializers, while the CQL
	 * text itself names the lyncqos_session table.
	 */
	private ColumnFamily<String, String> SESSION_CF = ColumnFamily
			.newColumnFamily("SessionFamily", StringSerializer.get(),
					StringSerializer.get());

	/** Retry policy **/
	private static final int BASE_SLEEP_MS = 1000; // base sleep time of the ExponentialBackoff
	/**
	 * With BASE_SLEEP_MS, the ExponentialBackoff starts from 1000 ms and allows at most 3 retries;
	 * only addUpdateSession and the two DSCP updates attach it.
	 */
	private static final int NUM_RETRIES = 3;
	private static final RetryPolicy RETRY_POLICY = new ExponentialBackoff(BASE_SLEEP_MS,
			NUM_RETRIES); // Number of write attempts
	
	/**
	 * session_id is the partition key and call_start the clustering column, so one session id can
	 * own several rows with different start times; reads therefore deduplicate by id, and
	 * anonymizeData has to handle partitions split across pages.
	 */
	private static final String CREATE_SESSION_TABLE = String.format("create table %1$s ("
			+ "session_id text, "
			+ "type text, "
			+ "from_uri text, "
			+ "to_uri text, "
			+ "from_ip text, "
			+ "to_ip text, "
			+ "from_port int, "
			+ "to_port int, "
			+ "from_vpn int, "
			+ "to_vpn int, "
			+ "from_connection int, "
			+ "to_connection int, "
			+ "protocol text, "
			+ "lowerbandwidth bigint, "
			+ "higherbandwidth bigint, "
			+ "jitter bigint, "
			+ "packet_utilization bigint, "
			+ "overall_min_mos double, "
			+ "overall_avg_mos double, "
			+ "recv_listen_mos double, "
			+ "recv_listen_mos_min double, "
			+ "conv_mos double, "
			+ "send_listen_mos double, "
			+ "send_listen_mos_min double, "
			+ "caller_dscp_status int, "
			+ "callee_dscp_status int, "
			+ "call_start bigint, "
			+ "call_end bigint, "
			+ "qoe int, "
			+ "call_status text, "
			+ "streamquality text, "
			+ "caller_device text, "
			+ "caller_driver text, "
			+ "callee_device text, "
			+ "callee_driver text, "
			+ "caller_dpid text, "
			+ "callee_dpid text, "
			+ "caller_switch_ip text, "
			+ "callee_switch_ip text, "
			+ "primary key(session_id, call_start)) " 
			+ "with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}" , SESSION_TABLE);
	

	/** Save Session (add and update in one query) **/
	private static final String ADD_UPDATE_SESSION = String.format("update %1$s "
			+ "using ttl %2$s set "
			+ " type = ?, "
			+ "from_uri = ?, "
			+ "to_uri = ?, "
			+ "from_ip = ?, "
			+ "to_ip = ?, "
			+ "from_port = ?, "
			+ "to_port = ?, "
			+ "from_vpn = ?, "
			+ "to_vpn = ?, "
			+ "from_connection = ?, "
			+ "to_connection = ?, "
			+ "protocol = ?, "
			+ "lowerbandwidth = ?, "
			+ "higherbandwidth = ?, "
			+ "jitter = ?, "
			+ "packet_utilization = ?, "
			+ "overall_min_mos = ?, "
			+ "overall_avg_mos = ?, "
			+ "recv_listen_mos = ?, "
			+ "recv_listen_mos_min = ?, "
			+ "conv_mos = ?, "
			+ "send_listen_mos = ?, "
			+ "send_listen_mos_min = ?, "
			+ "call_end = ?, "
			+ "qoe = ?, "
			+ "call_status = ?, "
			+ "streamquality = ?, "
			+ "caller_device = ?, "
			+ "caller_driver = ?, "
			+ "callee_device = ?, "
			+ "callee_driver = ?, "
			+ "caller_dpid = ?, "
			+ "callee_dpid = ?, "
			+ "caller_switch_ip = ?, "
			+ "callee_switch_ip = ? "
			+ "WHERE session_id = ? and call_start = ?"
			, SESSION_TABLE
			, ttl);

	/** Get Session **/
	private static final String SELECT_SESSION = String.format(
			"Select %1$s FROM %2$s LIMIT %3$s", SELECT_FIELDS, SESSION_TABLE, PAGE_SIZE);
	
	/** Get Sessions in **/
	private static final String SELECT_SESSION_IN = String.format(
			"Select %1$s FROM %2$s WHERE session_id IN (?)",
			SELECT_FIELDS, SESSION_TABLE);
	
	/** Get Sessions with sessionId **/
	private static final String SELECT_SESSION_WITH_SESSION_ID = String.format(
			"Select %1$s FROM %2$s WHERE session_id = ?",
			SELECT_FIELDS, SESSION_TABLE);

	/** Clear the from and to URIs of a session */
	private static final String UPDATE_ANONIMITY = String.format(
			"UPDATE %1$s SET from_uri = '', to_uri = '' where session_id = ? and call_start = ?", SESSION_TABLE);
	
	/** UPDATE SESSION Status */
	private static final String UPDATE_CALLER_DSCP_STATUS = String.format(
			"UPDATE %1$s USING TTL %2$s SET caller_dscp_status = ?, caller_dpid = ?, caller_switch_ip = ? where session_id = ? and call_start = ?",
			SESSION_TABLE, ttl);
	/**
	 * Like the caller statement, this CQL UPDATE is an upsert with the session TTL. It can create a row
	 * that has no call_status, and validRow hides such rows from every read.
	 */
	private static final String UPDATE_CALLEE_DSCP_STATUS = String.format(
			"UPDATE %1$s USING TTL %2$s SET callee_dscp_status = ?, callee_dpid = ?, callee_switch_ip = ? where session_id = ? and call_start = ?",
			SESSION_TABLE, ttl);
	
	/** GET sessions with id greater than the given token */
	private static final String GET_SESSIONS_WITH_ID_GREATER_THAN_TOKEN = 
			 String.format ("SELECT * FROM "+ SESSION_TABLE + " WHERE TOKEN(session_id) > TOKEN(?) LIMIT %1$s", PAGE_SIZE);
	
	/** Select all sessions in the given time range **/
	private static final String SELECT_SESSIONS_IN_TIME_RANGE = String.format(
			"Select %1$s FROM %2$s WHERE call_start >= ? and call_start <= ? and TOKEN(session_id) > TOKEN(?) LIMIT %3$s ALLOW FILTERING",
			SELECT_FIELDS, SESSION_TABLE, LIMIT);

	/** DROP Table **/
	private static final String DROP_TABLE = String.format(
			"DROP TABLE %1$s", SESSION_TABLE);
	
	/** DROP call_status index on session table **/
	private static final String DROP_CALL_STATUS_INDEX = String.format("DROP INDEX %1$s",CALL_STATUS_INDEX_NAME);
	
	/** DROP qoe index on session table **/
	private static final String DROP_QOE_INDEX = String.format("DROP INDEX %1$s",QOE_INDEX_NAME);
	
	/** DROP mediatype index on session table **/
	private static final String DROP_MEDIA_TYPE_INDEX = String.format("DROP INDEX %1$s",MEDIA_TYPE_INDEX_NAME);
	
	/**
	 * Constructor
	 * 
	 * @param ks
	 * @throws ConnectionException
	 */
	public SessionCassandraDao(Keyspace ks) throws ConnectionException {
		// Must be set before initTable runs, because initTable queries through it.
		this.ks = ks;
		
		// The CREATE statement has no IF NOT EXISTS clause, so this check is what keeps
		// construction from re-issuing it against an existing table.
		boolean isExist = CassandraUtils.columnFamilyExists(ks, SESSION_TABLE);
		if (!isExist) {
			initTable();
			}
	}

	
	/**
	 * Create the session table (without indexes)
	 * 
	 * @throws ConnectionException 
	 */
	private void initTable() throws ConnectionException {

		log.info("Initializing session table");
		
		log.debug("Create Table :{}", CREATE_SESSION_TABLE);
		
		// Runs at CL_ALL, so every replica has to acknowledge the schema change before the
		// constructor returns.
		ks.prepareQuery(SESSION_CF).setConsistencyLevel(consistencyAll)
			.withCql(CREATE_SESSION_TABLE)
			.execute();
		
}
	/**
	 * Add sessions to the session table
	 * @param session
	 * @throws ConnectionException 
	 */
	public void addUpdateSession(Session session) throws ConnectionException {
		log.debug("SessionDao::addSession() session = {}", session);
		
		log.debug("ADD_UPDATE_SESSION = {}", ADD_UPDATE_SESSION);
		
		// The retry policy lets a transient connection failure be retried with backoff before the
		// ConnectionException reaches the caller.
		final CqlQuery<String, String> query = ks
				.prepareQuery(SESSION_CF).withRetryPolicy(RETRY_POLICY)
				.setConsistencyLevel(consistencyQuorum)
				.withCql(ADD_UPDATE_SESSION);
		
		// Values bind in placeholder order: the 35 SET columns from type through callee_switch_ip,
		// then session_id and call_start for the WHERE clause, 37 in all. The enum getters for
		// VPN, connection and qoe must return non-null values, since getValue is called on each.
		// The caller_dscp_status and callee_dscp_status columns are not in the statement, so an
		// upsert leaves values written by the DSCP updates untouched.
		query.asPreparedStatement()
				.withStringValue(session.getType())
				.withStringValue(session.getFromURI())
				.withStringValue(session.getToURI())
				.withStringValue(session.getFromIP())
				.withStringValue(session.getToIP())
				.withIntegerValue(session.getFromPort())
				.withIntegerValue(session.getToPort())
				.withIntegerValue(session.getFromVPN().getValue())
				.withIntegerValue(session.getToVPN().getValue())
				.withIntegerValue(session.getFromConnection().getValue())
				.withIntegerValue(session.getToConnection().getValue())
				.withStringValue(session.getProtocol())
				.withLongValue(session.getLowerBandwidth())
				.withLongValue(session.getHigherBandwidth())
				.withLongValue(session.getJitter())
				.withLongValue(session.getPacketUtilization())
				.withDoubleValue(session.getOverallMinMOS())
				.withDoubleValue(session.getOverallAvgMOS())
				.withDoubleValue(session.getRecvListenMOS())
				.withDoubleValue(session.getRecvListenMOSMin())
				.withDoubleValue(session.getConversationalMOS())
				.withDoubleValue(session.getSendListenMOS())
				.withDoubleValue(session.getSendListenMOSMin())
				.withLongValue(session.getCallEnd())
				.withIntegerValue(session.getQoe().getValue())
				.withStringValue(session.getCallStatus())
				.withStringValue(session.getStreamquality())
				.withStringValue(session.getCallerDevice())
				.withStringValue(session.getCallerDriver())
				.withStringValue(session.getCalleeDevice())
				.withStringValue(session.getCalleeDriver())
				.withStringValue(session.getCallerDpid())
				.withStringValue(session.getCalleeDpid())
				.withStringValue(session.getCallerSwitchIp())
				.withStringValue(session.getCalleeSwitchIp())
				.withStringValue(session.getSessionId())
				.withLongValue(session.getCallStart())
				.execute();

	}
	
	/**
	 * Get sessions that exists in sessionIdList 
	 * 
	 * @param sessionIdList
	 * @return List<Session>
	 * @throws ConnectionException
	 */
	public List<Session> getSessionsIn(
			List<String> sessionIdList) throws ConnectionException {
		log.debug("getSessionsIn()::sessionIdList: {}", sessionIdList);
		
		StringBuilder sb = new StringBuilder();
		String delim = "";
		
		// Example: [a, b] builds ?,? with one placeholder per id. An empty list leaves the IN
		// clause empty, so at least one id is required.
		for (String str : sessionIdList) {
			sb.append(delim);
			sb.append("?");
		    delim = ",";
		}
		String sessionList = sb.toString();
		
		List<Session> list = new ArrayList<Session>();
		OperationResult<CqlResult<String, String>> res = null;
		
		// The template's single (?) is swapped for the generated list, so for ids [a, b] the CQL
		// ends with IN (?,?).
		PreparedCqlQuery<String, String> query = ks.prepareQuery(SESSION_CF)
				.setConsistencyLevel(consistencyQuorum)
				.withCql(SELECT_SESSION_IN.replace("(?)", "(" + sessionList + ")"))
				.asPreparedStatement();
		// Ids are bound in list order to match the generated placeholders one for one.
		for (String str : sessionIdList) {
			query = query.withStringValue(str);
		}
		res = query.execute();
		// An IN query returns every row of each listed partition, so one id can yield several
		// Session objects before deduplication.
		getOperationResult(res, list);
		
		// Reassigned because deduplication returns a new list whenever the input is non-empty.
		list = sortAndRemoveDuplicates(list);
		
		return list;
	}

	/**
	 * Get the session with the given sessionId 
	 * 
	 * @param sessionId
	 * @return the first session found, or null
	 * @throws ConnectionException
	 */
	public Session getSessionsbById (
			String sessionId) throws ConnectionException {
		log.debug("getSessionsbById()::sessionId: {}", sessionId);

		Session session = null;
		List<Session> list = new ArrayList<Session>();
		OperationResult<CqlResult<String, String>> res = null;
	
		// Fetches every row of the partition, one per call_start stored for this id.
		res = ks.prepareQuery(SESSION_CF)
			.setConsistencyLevel(consistencyQuorum)
			.withCql(SELECT_SESSION_WITH_SESSION_ID)
			.asPreparedStatement()
			.withStringValue(sessionId)
			.execute();
		getOperationResult(res, list);

		// After sorting and deduplication, at most one Session remains, chosen by Session's own
		// ordering.
		list = sortAndRemoveDuplicates(list);

		// Returns null when the id is unknown or when all its rows lack call_status.
		if (list.size() > 0) {
			session = list.get(0);
		} 
		return session;
	}

	/**
	 * Get list of all sessions
	 * 
	 * @return list of sessions
	 * @throws ConnectionException
	 */
	public List<Session> getAllSessions() throws ConnectionException {
		List<Session> list = new ArrayList<Session>();
		OperationResult<CqlResult<String, String>> res = null;
		
		// Reads a single page: SELECT_SESSION carries LIMIT PAGE_SIZE, so at most 1000 rows are
		// fetched, and fewer Sessions may come back after invalid rows are skipped and shared ids
		// merged.
		res = ks.prepareQuery(SESSION_CF)
				.setConsistencyLevel(consistencyQuorum)
				.withCql(SELECT_SESSION)
				.asPreparedStatement()
				.execute();

		getOperationResult(res, list);
		
		list = sortAndRemoveDuplicates(list);
		
		return list;
	}

	
	/**
	 * Get the result to the list
	 * 
	 * @param res
	 * @param list
	 */
	private void getOperationResult(
			OperationResult<CqlResult<String, String>> res, List<Session> list) {
		
		// Appends to the caller's list rather than returning a new one, which lets
		// getSessionsInRange gather several pages into one list.
		for (final Row<String, String> row : res.getResult().getRows()) {
			final ColumnList<String> columns = row.getColumns();
			// Rows with no call_status are dropped here and so are missing from every read result.
			if (!validRow(columns)) {
				continue;
			}
			
			// Absent columns fall back to defaults: null for strings and ports, 0 for numbers and
			// doubles, and the enum mapped from 0 for VPN, connection, DSCP and qoe columns.
			Session session = new Session(null
					, columns.getStringValue("session_id", null)
					, columns.getStringValue("type", null)
					
					, columns.getStringValue("from_uri", null)
					, columns.getStringValue("from_ip", null)
					, columns.getIntegerValue("from_port", null)
					, VPNType.fromInt(columns.getIntegerValue("from_vpn", 0))
					, ConnectionType.fromInt(columns.getIntegerValue("from_connection", 0))
					
					, columns.getStringValue("to_uri", null)
					, columns.getStringValue("to_ip", null)
					, columns.getIntegerValue("to_port", null)
					, VPNType.fromInt(columns.getIntegerValue("to_vpn", 0))
					, ConnectionType.fromInt(columns.getIntegerValue("to_connection", 0))
					
					, columns.getStringValue("protocol", null)
					, columns.getLongValue("lowerbandwidth", 0L)
					, columns.getLongValue("higherbandwidth", 0L)
					
					, SessionDSCPStatus.fromInt(columns.getIntegerValue("caller_dscp_status", 0))
					, SessionDSCPStatus.fromInt(columns.getIntegerValue("callee_dscp_status", 0))

					, columns.getLongValue("call_start", 0L)
					, columns.getLongValue("call_end", 0L)
					
					, columns.getLongValue("jitter", 0L)
					, columns.getLongValue("packet_utilization", 0L)
		
					, columns.getDoubleValue("conv_mos", 0.0)
					, columns.getDoubleValue("recv_listen_mos", 0.0)
					, columns.getDoubleValue("send_listen_mos", 0.0)
					, columns.getDoubleValue("recv_listen_mos_min", 0.0)
					, columns.getDoubleValue("send_listen_mos_min", 0.0)
					, columns.getDoubleValue("overall_min_mos", 0.0)
					, columns.getDoubleValue("overall_avg_mos", 0.0)

					, SessionQoe.fromInt(columns.getIntegerValue("qoe", 0))
					, columns.getStringValue("streamquality", null)
					, columns.getStringValue("caller_device", null)
					, columns.getStringValue("caller_driver", null)
					, columns.getStringValue("callee_device", null)
					, columns.getStringValue("callee_driver", null)
					, columns.getStringValue("caller_dpid", null)
					, columns.getStringValue("callee_dpid", null)
					, columns.getStringValue("caller_switch_ip", null)
					, columns.getStringValue("callee_switch_ip", null)
					);
			// call_status is not a constructor argument, so it is applied after construction;
			// validRow has already ensured it is non-null.
			session.setCallStatus(columns.getStringValue("call_status", null));
			
			list.add(session);
			
		}
	}
	/**
	 * Check if session table row is valid.
	 * Session without call_status should 
	 * be removed from result
	 * 
	 * @param columns
	 * @return
	 */
	private boolean validRow(ColumnList<String> columns) {
		String callStatus = columns.getStringValue("call_status", null);
		
		// Only call_status is checked; any other missing column still produces a Session, with the
		// defaults used in getOperationResult.
		if (callStatus == null) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Sort and remove duplicates
	 * @param list
	 * @return sorted list without duplicates
	 */
	private List<Session> sortAndRemoveDuplicates(List<Session> list) {
		// An empty list is returned as the same object; otherwise a new list is built.
		if (list.isEmpty()) {
			return list;
		}
		
		// Sorts the caller's list in place using Session's natural ordering, which decides which
		// row of a session is kept below.
		Collections.sort(list);
		List<Session> resultList = new ArrayList<Session>();
		
		HashSet<String> set = new HashSet<String>();
		// Keeps the first Session per id in sorted order. Example: sorted rows (A, t1), (A, t2),
		// (B, t1) give [(A, t1), (B, t1)], so the second A row is dropped.
		for(Session s: list) {
			
			String sessionId = s.getSessionId();
			if (!set.contains(sessionId)) {
				set.add(sessionId);
				resultList.add(s);
			}
		}
		
		return resultList;
	}

	/**
	 * Get the list of sessions between 2 given times
	 * 
	 * @param startTime
	 * @param endTime
	 * @param limit
	 * @return List<Session>
	 * @throws ConnectionException
	 */
	public List<Session> getSessionsInRange(long startTime, long endTime, int limit) throws ConnectionException {
		
		log.info("getSessionsInRange(): startTime: {}, endTime: {}, limit: {}",
				startTime, endTime, limit);
		
		OperationResult<CqlResult<String, String>> res = null;
		
		// Each page resumes after the token of this session_id.
		String token = initialToken;
		List<Session> list = new ArrayList<Session>();
		int rowLoopCount = 0;
		int resultRowsCount = 0;
		
		// Each pass fetches up to LIMIT rows whose call_start lies in the inclusive range and
		// whose partition token follows the current token; ALLOW FILTERING is needed because
		// call_start is filtered without restricting the partition key.
		do {
			log.debug(SELECT_SESSIONS_IN_TIME_RANGE);
			res = ks.prepareQuery(SESSION_CF)
					.setConsistencyLevel(consistencyQuorum)
					.withCql(SELECT_SESSIONS_IN_TIME_RANGE)
					.asPreparedStatement()
					.withLongValue(startTime)
					.withLongValue(endTime)
					.withStringValue(token)
					.execute();
			
			// Every page is appended to the same list, and deduplication happens once after the
			// loop.
			getOperationResult(res, list);
			
			// Counts raw rows, including any that validRow skipped.
			rowLoopCount = res.getResult().getRows().size();
			if (rowLoopCount != 0) {
				// The last row of the page supplies the session_id whose token the next page must
				// exceed.
				Row<String, String> row = res.getResult().getRows().getRowByIndex(rowLoopCount - 1);
				final ColumnList<String> columns = row.getColumns();
				token = columns.getStringValue("session_id", null);
			}

			// The loop stops on an empty page or once limit is reached, but checks only after a
			// whole page. Example: with limit 1500, the first page adds 1000 rows, the second
			// brings the count to 2000, and the loop ends holding up to 2000 rows before
			// deduplication.
			resultRowsCount += rowLoopCount;
		} while (rowLoopCount != 0 && resultRowsCount < limit);

		list = sortAndRemoveDuplicates(list);
		return list;
	}
	
	/**
	 * Anonymizes the data by setting the from and to URIs of every session
	 * in the session table to "".
	 * 
	 * @return number of rows updated
	 * @throws Exception
	 */
	public int anonymizeData() throws Exception {
		log.debug("SessionCassandraDao::anonymizeData()");
		log.debug("SessionCassandraDao::anonymizeData():Query: {}", UPDATE_ANONIMITY);
    	// The first page is bound to TOKEN(?) with this value, and each following page resumes
    	// after the last session_id seen.
    	String token = "";
    	// Starts at -1 so the loop runs at least once; it ends only when a page returns no rows.
    	int listSize = -1;
    	// Counts every update issued, including those for rows recovered after a full page.
    	int ret = 0;
    	
    	while (listSize != 0) {
    		log.debug("Token1: {}", token);
    		OperationResult<CqlResult<String, String>> res = null;
    		res = ks.prepareQuery(SESSION_CF)
	   			.setConsistencyLevel(consistencyQuorum)
	   			.withCql(GET_SESSIONS_WITH_ID_GREATER_THAN_TOKEN)
	   			.asPreparedStatement()
	   			.withStringValue(token)
	   			.execute();
    	listSize = 0;
    	// Tracks the call_start of the page's last row, which marks where the partition cut off.
    	long lastCallStart = 0L;
	   	log.debug("res.size: {}",res.getResult().getRows().size());
	   	
        for (Row<String, String> row : res.getResult().getRows()) {
			final ColumnList<String> columns = row.getColumns();
			String sessionId = row.getColumns().getStringValue("session_id", null);
			// Ends the page holding the last session_id, which is both the next page's starting
			// token and the partition checked below.
			token = sessionId;
			lastCallStart = columns.getLongValue("call_start", 0L);
			listSize++;
			ret++;
			log.debug("SessionID = : {}", sessionId);
			
		    // Each row is updated by its full primary key, so one statement touches exactly one
		    // row.
		    ks.prepareQuery(SESSION_CF)
	   			.setConsistencyLevel(consistencyQuorum)
	   			.withCql(UPDATE_ANONIMITY)
	   			.asPreparedStatement()
	   			.withStringValue(sessionId)
	   			.withLongValue(columns.getLongValue("call_start", 0L))
	   			.execute();
        	}
        	// The next page begins after this partition's token, so any of its rows the LIMIT cut
        	// off would be skipped. Rows of a partition come back in ascending call_start order,
        	// so only rows later than lastCallStart still need updating.
        	if (listSize == PAGE_SIZE) {
        		// The last partition of a full page may have later rows beyond this page.
        		OperationResult<CqlResult<String, String>> rest = ks.prepareQuery(SESSION_CF)
        			.setConsistencyLevel(consistencyQuorum)
        			.withCql(SELECT_SESSION_WITH_SESSION_ID)
        			.asPreparedStatement()
        			.withStringValue(token)
        			.execute();
        		for (Row<String, String> row : rest.getResult().getRows()) {
        			long callStart = row.getColumns().getLongValue("call_start", 0L);
        			if (callStart > lastCallStart) {
        				ret++;
        				ks.prepareQuery(SESSION_CF)
        					.setConsistencyLevel(consistencyQuorum)
        					.withCql(UPDATE_ANONIMITY)
        					.asPreparedStatement()
        					.withStringValue(token)
        					.withLongValue(callStart)
        					.execute();
        			}
        		}
        	}
    	}
    	
    	return ret;
    }
	
	/**
	 * Update the caller columns which tell if the DSCP bit is set.
	 * 
	 * @param sessionId
	 * @param startTime call start
	 * @param callerStatus
	 * @param dpid
	 * @param ip
	 */
	public void updateCallerDscpStatus(String sessionId, long startTime, SessionDSCPStatus callerStatus, String dpid, String ip) throws Exception {
		// The binding order below must match the SET list first and then the WHERE keys: status,
		// dpid, ip, session id, call start.
		log.debug("SessionCassandraDao::UpdateCallerDscpStatus():Query: {}", UPDATE_CALLER_DSCP_STATUS);
	
		// This is a CQL upsert, so it writes its three columns whether or not the row was first
		// stored by addUpdateSession.
		ks.prepareQuery(SESSION_CF).setConsistencyLevel(consistencyQuorum).withRetryPolicy(RETRY_POLICY)
	   		.withCql(UPDATE_CALLER_DSCP_STATUS)
	   		.asPreparedStatement()
	   		.withIntegerValue(callerStatus.getValue())
	   		.withStringValue(dpid)
	   		.withStringValue(ip)
	   			.withStringValue ( sessionId)
	   			.withLongValue(startTime)
	   			.execute();
		// Reached only when execute returns without throwing, so this entry records a completed
		// write.
		log.debug("SessionCassandraDao::UpdateCallerDscpStatus():Query: {} {} {} {} {} {}", sessionId, callerStatus.toString(), callerStatus.getValue(), startTime, dpid, ip);
		}
		
	/**
	 * Update the callee columns which tell if the DSCP bit is set.
	 * 
	 * @param sessionId
	 * @param startTime call start
	 * @param calleeStatus
	 * @param dpid
	 * @param ip
	 */
	public void updateCalleeDscpStatus(String sessionId, long startTime, SessionDSCPStatus calleeStatus, String dpid, String ip) throws Exception {
		log.debug("SessionCassandraDao::UpdateCalleeDscpStatus():Query: {}", UPDATE_CALLEE_DSCP_STATUS);
	
		// Binds status, dpid, ip, session id and call start in the order of
		// UPDATE_CALLEE_DSCP_STATUS, with the same retry policy as the caller update.
		ks.prepareQuery(SESSION_CF).setConsistencyLevel(consistencyQuorum).withRetryPolicy(RETRY_POLICY)
	   		.withCql(UPDATE_CALLEE_DSCP_STATUS)
	   		.asPreparedStatement()
	   		.withIntegerValue(calleeStatus.getValue())
	   		.withStringValue(dpid)
	   		.withStringValue(ip)
	   			.withStringValue ( sessionId)
	   			.withLongValue(startTime)
	   			.execute();
		// Reached only after a successful write, as in the caller update.
		log.debug("SessionCassandraDao::UpdateCalleeDscpStatus():Query: {} {} {} {} {} {}", sessionId, calleeStatus.toString(), calleeStatus.getValue(), startTime, dpid, ip);
		}
	
	/**
	 * Drop Session table
	 * 
	 * @throws ConnectionException
	 */
	public void dropSessionTable() throws ConnectionException {
		log.info("SessionCassandraDao::dropSessionTable()");
		// Runs at CL_ALL so every replica must acknowledge the drop; failures propagate as
		// ConnectionException.
		final CqlQuery<String, String> query = ks
				.prepareQuery(SESSION_CF)
				.setConsistencyLevel(consistencyAll)
				.withCql(DROP_TABLE);

		query.asPreparedStatement().execute();
	}
	
	/**
	 * Drop the indexes of the Session table, logging any failure
	 */
	public void dropSessionTableIndexes() {
		log.info("SessionCassandraDao::dropSessionTableIndexes()");
		
		// Each drop has its own try block, so one failing drop does not stop the others, and no
		// failure reaches the caller.
		try {
			final CqlQuery<String, String> query = ks.prepareQuery(SESSION_CF)
					.setConsistencyLevel(consistencyAll).withCql(DROP_CALL_STATUS_INDEX);
			query.asPreparedStatement().execute();
		} catch (ConnectionException e) {
			// Connection failures log the driver's message, while any other exception is logged
			// with a fixed text only.
			log.error("Unable to drop Session table call_status index:ConnectionException [{}]", e.getMessage());
		}  catch (Exception e) {
			log.error("Unable to drop Session table call_status index");
		}
		
		try {
			final CqlQuery<String, String> query = ks.prepareQuery(SESSION_CF)
				.setConsistencyLevel(consistencyAll).withCql(DROP_QOE_INDEX);
			query.asPreparedStatement().execute();
		} catch (ConnectionException e) {
			log.error("Unable to drop Session table call_status index:ConnectionException [{}]", e.getMessage());
		}  catch (Exception e) {
			log.error("Unable to drop Session table qoe index");
		}
		
		try {
			final CqlQuery<String, String> query = ks.prepareQuery(SESSION_CF)
					.setConsistencyLevel(consistencyAll).withCql(DROP_MEDIA_TYPE_INDEX);
			query.asPreparedStatement().execute();
		} catch (ConnectionException e) {
			log.error("Unable to drop Session table call_status index:ConnectionException [{}]", e.getMessage());
		}  catch (Exception e) {
			log.error("Unable to drop Session table mediatype index");
		}
		
	}
}
