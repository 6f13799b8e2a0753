/*
 * Builds two PDF table reports that rank network switches by call quality over a time window: one
 * counts, per caller switch, sessions whose average MOS is at or below a threshold, and the other
 * counts sessions whose QoE state equals a requested state. Both report paths share one pipeline:
 * getSessions fetches the sessions, getSwitchInfo maps caller dpid to switch IP, a counting method
 * tallies sessions per dpid, sortMapOnValues orders the tallies highest first, a convert method
 * adds switch details from the controller, and the first ten rows fill a Jasper table whose PDF
 * location is returned. The three query and controller services are injected dynamically through
 * the bind and unbind methods and held in volatile fields, so each report call reads whichever
 * instance is currently bound.
 */
package com.hp.lyncqos.bl.reports;

import com.hp.api.NotFoundException;
import com.hp.lyncqos.api.reports.DatabaseException;
import com.hp.lyncqos.api.reports.NoReportDataException;
import com.hp.lyncqos.api.reports.TopTenSwitchesProblemService;
import com.hp.lyncqos.api.reports.UniformPair;
import com.hp.lyncqos.dao.api.FlowQueryService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Flow;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.reports.Report;
import com.hp.lyncqos.model.reports.ReportType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is Implementation of the TopTenSwitchesProblemService. It generates following reports
 *  1)Top 10 switches with lowest average MOS score
 *  2)Top 10 switches with highest unacceptable calls (highest poor calls)
 *  
 */
@Component(immediate = true, enabled = true, policy =  ConfigurationPolicy.OPTIONAL)
@Service
public class TopTenSwitchesProblem extends AbstractReport implements TopTenSwitchesProblemService {
	/**
	 * Shared by every instance.
	 */
	private static final Logger log = LoggerFactory.getLogger(TopTenSwitchesProblem.class);

	/**
	 * Caps the number of rows in each report, after unknown or dropped switches have been removed.
	 */
	private static final int TOP_TEN = 10;
	/**
	 * MOS threshold used when the caller passes a null or negative value; sessions at or below it
	 * count as low-MOS.
	 */
	private static final double DEFAULT_MOS_BAD = 2.0;

	private static final String IP_ADDRESS = "IP Address"; // Display/display column name
	private static final String DATAPATHID = "DataPathId"; // Display column name	
	private static final String HARDWARE_VERSION = "H/W version"; // Display column name
	private static final String SERIAL_NUMBER = "Serial Number"; // Display column name
	/**
	 * Header template filled with the threshold in use, e.g. 2.0 gives "Number of lowest MOS
	 * sessions(MOS < 2.0)".
	 */
	private static final String NUM_OF_LOWEST_MOS_SESSIONS = "Number of lowest MOS sessions(MOS < %s)";
	/**
	 * Header template filled with the string form of the QoE state shown in the count column.
	 */
	private static final String NUM_OF_HIGHEST_UNACCEPTABLE_CALLS = "Number of %s calls";
	/**
	 * Placeholder for any switch detail that cannot be found.
	 */
	private static final String NOT_AVAILABLE  = "Not Available";
	

	/**
	 * Field names the table columns read from each report row through the "$F{%s}" expression, so
	 * they must line up with the row objects built in the convert methods.
	 */
	protected static final String IP_FIELD = "IpAddress"; // Input/field name
	protected static final String SERIAL_NUMBER_FIELD = "SerialNumber"; // Input/field name
	protected static final String DATAPATH_FIELD = "DataPathId"; // Input/field name
	protected static final String HARDWARE_VERSION_FIELD = "HardwareVersion";// Input/field name
	protected static final String NUM_OF_LOWEST_MOS_SESSIONS_FIELD = "NumOfLowestMosSessions";// Input/field name	
	protected static final String NUM_OF_HIGHEST_UNACCEPTABLE_CALLS_FIELD = "NumOfHighestUnacceptableCalls"; // input/field name
	
	private static final String LOWEST_MOS_TITLE = "Top 10 switches with lowest average MOS score";
	private static final String HIGHEST_UNACCEPTABLE_CALLS_TITLE = "Top 10 switches with highest unacceptable calls";
		
	/**
	 * Mandatory dynamic reference: the container may swap the instance while the component runs,
	 * which is why the field is volatile and rebound through bindSessionQueryService.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile SessionQueryService  sessionQueryService;
	
	/**
	 * Used only when a session has no caller dpid, to recover it from the session's flows.
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile FlowQueryService  flowQueryService;
	
	/**
	 * Supplies switch IP, serial number and hardware description for a dpid; a NotFoundException
	 * from it makes the report fall back to session data.
	 */
	@Reference(name="ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	protected volatile ControllerService controllerService;
	
	
	private static final String FAILED_TO_GENERATE_REPORT = "Failed to generate report.";

	/**
	 * Fetches sessions started in the window, capped at DB_QUERY_LIMIT rows. Any failure in the
	 * query is logged and rethrown as a DatabaseException carrying only a generic message, and a
	 * null or empty result becomes a NoReportDataException, so callers get either a non-empty list
	 * or an exception.
	 */
	@Override
	public List<Session> getSessions(long startTime, long endTime) throws Exception {
		log.info("getSessions() from time: {}, to time: {}", startTime, endTime);
		log.info("DB_QUERY_LIMIT: {}", DB_QUERY_LIMIT);
		List<Session> sessions = null;
		try {
			sessions = sessionQueryService.getSessionsInTimeRange(startTime, endTime, DB_QUERY_LIMIT);
		} catch (Exception e) {
			log.error("getSessions failed {} ", e.getMessage());
			throw new DatabaseException("Database query failed");
		}
				
		if(sessions == null || sessions.size() == 0) {
			throw new NoReportDataException("No data available for the specified parameters.");
		}
		
		log.info("No. of Sessions : {}, from time: {}, to time: {}", sessions.size(), startTime, endTime);
		
		return sessions;
	}
	/**
	 * Called when this component is activated.
	 */
	@Activate
	public void activate() {
		log.info("Invoked TopTenSwitchesProblem activate...");
	}

	/**
	 * Called when this component is deactivated.
	 */
	@Deactivate
	public void deactivate() {
		log.info("Invoked TopTenSwitchesProblem deactivate...");
	}
	
	/**
	 * Builds the lowest-MOS report. A null or negative mos falls back to 2.0, while 0 is accepted
	 * as given. Returns the PDF location from returnPdfLocation, or the failure message with a
	 * null file when Jasper fails; other exceptions, including no data, reach the caller.
	 */
	@Override
	public UniformPair<String, File> generateReport(Report reportName, Calendar st, Calendar et, Double mos)
			throws Exception {
		
		long startTime = st.getTimeInMillis();
		long endTime = et.getTimeInMillis();
		log.info("generateReport(), reportName: {}, startTime: {}, endTime: {}, mos: {}", reportName, startTime, endTime, mos);
		
		Double defaultAverageMos = DEFAULT_MOS_BAD;
		
		if(mos != null && mos >= 0) {
			defaultAverageMos = mos;
		}
		
		List<Session> sessions = getSessions(startTime, endTime);
		
		if (sessions == null) {
			throw new NoReportDataException("No data available for the specified parameters.");
		}
		
		/*
		 * DataPathIp has both caller switch dpid and ip details
		 * mapping for some of the sessions/calls from this map if needed
		 */
		Map<String, String> dataPathIpMap = getSwitchInfo(sessions);
		
		log.info("Lowest MoS report dataPathIpMap size {}", dataPathIpMap.size());
		
		// Counts are keyed by caller dpid; an empty map means no session met the threshold with a
		// usable dpid, and the report is refused rather than rendered empty.
		Map<String, Long> deviceLowestMos = getDeviceLowestMosMap(sessions, defaultAverageMos);
		
		if(deviceLowestMos.isEmpty()) {
			throw new NoReportDataException("No data available for the specified parameters.");
		}
		
		/* Sort by count, highest first */
		Map<String, Long> sortedDeviceLowestMosSessions = sortMapOnValues(deviceLowestMos);
		
		// Adds switch IP, serial and hardware version per dpid; dpids whose controller lookup
		// returns null are dropped here.
		Map<String, LowestMosReport> sortedDeviceIpLowestMosSessions = convertReportData(sortedDeviceLowestMosSessions, dataPathIpMap);
	
		JasperDesign designTable = null;
		List<CustomColumn> columns = new ArrayList<>();
		
		String lowestMosColName = String.format(NUM_OF_LOWEST_MOS_SESSIONS, defaultAverageMos.toString());
		
		// Create Columns
		columns.add(new CustomColumn(IP_ADDRESS, IP_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(DATAPATHID, DATAPATH_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(HARDWARE_VERSION, HARDWARE_VERSION_FIELD, String.class, "$F{%s}", 9));	
		columns.add(new CustomColumn(SERIAL_NUMBER, SERIAL_NUMBER_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(lowestMosColName, NUM_OF_LOWEST_MOS_SESSIONS_FIELD, Long.class, "$F{%s}", 15));
		
		try{
			// The column list fixes the table layout; compiling the design produces the report the
			// data source fills.
			designTable = createTableReport(columns, false);
			Map<String, Object> parameters = new HashMap<>();
			JasperReport report = JasperCompileManager.compileReport(designTable);
			getEmptyDataPDF();
			
			// A new formatter is built per call and stays local, so concurrent report calls share
			// no formatter state.
			SimpleDateFormat  format = new SimpleDateFormat("EEE d MMM yyyy hh:mm:ss a z");
			parameters.put("ReportStartTime", format.format(new Date(startTime)));
			parameters.put("ReportEndTime", format.format(new Date(endTime)));
			parameters.put("ReportTitle", LOWEST_MOS_TITLE);
			
			// Only the first ten rows of the ordered map reach the data source.
			NonStatisticsCustomDataSource<LowestMosReport> dataQoeNonStat = NonStatisticsCustomDataSource.create(getLowestMosReportData(sortedDeviceIpLowestMosSessions));
			JasperPrint printWithData = JasperFillManager.fillReport(report, parameters, dataQoeNonStat);
			
			StringBuilder cacheName = new StringBuilder();
			// Cache name joins report name, start and end millis and the table report type with
			// hyphens, e.g. "name-1000-2000-table" for a 1000 to 2000 window.
			cacheName.append(reportName.toString()).append("-").append(startTime).append("-").append(endTime).append("-").append(ReportType.table.toString());
			
			return returnPdfLocation(printWithData, cacheName.toString());
			
		} catch (JRException e) {
			log.error("Exception caught e {}", e.getMessage());
			e.printStackTrace();
			return new UniformPair<String, File>(FAILED_TO_GENERATE_REPORT, null);
		}
	}
	
	/**
	 * Collects, from sessions with a known average MOS, each caller dpid's switch IP, skipping
	 * entries where either value is null, empty or "UNKNOWN" in any case. When several sessions
	 * share a dpid, the last one seen sets the IP. The result is only read as the fallback IP when
	 * the controller does not know a switch.
	 */
	private Map<String, String> getSwitchInfo(List<Session> sessions) {
		
		Map<String, String> dataPathIpMap = new HashMap<>();
		
		for (Session s : sessions) {
			if(s == null || s.getOverallAvgMOS() == null) {
				continue;
			}
			String callerDpid = s.getCallerDpid();
			String callerSwitchIp = s.getCallerSwitchIp();
			if(callerDpid == null || callerDpid.length() == 0 || callerDpid.equalsIgnoreCase("UNKNOWN") || callerSwitchIp == null || callerSwitchIp.length() == 0 || callerSwitchIp.equalsIgnoreCase("UNKNOWN")) {
				continue;
			}
			
			dataPathIpMap.put(callerDpid, callerSwitchIp);
		}
		
		return dataPathIpMap;
	}

	/**
	 * Tallies, per caller dpid, sessions whose average MOS is less than or equal to the threshold.
	 * For example, with threshold 2.0 and three sessions on one dpid scoring 1.5, 2.0 and 3.1,
	 * that dpid gets a count of 2. Sessions with null MOS or no recoverable dpid are ignored.
	 */
	private Map<String, Long> getDeviceLowestMosMap(List<Session> sessions, Double defaultAverageMos) {
		
		Map<String, Long> deviceLowestMos = new HashMap<>();
		
		for (Session s : sessions) {
			
			if(s == null || s.getOverallAvgMOS() == null) {
				continue;
			}
			
			String callerDpid = s.getCallerDpid();
			
			if(callerDpid == null || callerDpid.length() == 0) {
				// Caller dpid is NULL try to get it from the Flows table
				// using FlowQueryService.getFlowsForSession(sessionId)
				//   we'll need to get the source dpid
				
				callerDpid = getSessionDpid(s);
				
				log.info("Fetching caller dpid from Flow table {} ", callerDpid);
				
				if(callerDpid == null) {
					continue;
				}
			}
			
			double mos = s.getOverallAvgMOS();
			
			if(mos <= defaultAverageMos) {
				
				/* Fill only when callerDpid is available */
				
				Long numOfLowestMosSessions = deviceLowestMos.get(callerDpid);
				
				if(numOfLowestMosSessions == null) {
					deviceLowestMos.put(callerDpid, 1L);
				} else {
					// Unboxes, increments and reboxes, so the new Long must be put back for the
					// map to change.
					numOfLowestMosSessions++;
					deviceLowestMos.put(callerDpid, numOfLowestMosSessions);
				}
				
			}
				
		}			
		
		return deviceLowestMos;
	}
	
	/**
	 * Returns the source dpid of the first flow whose source IP matches the session's caller IP,
	 * ignoring case, or null when no flow matches. Any exception during lookup or matching is
	 * logged and also yields null, so the session is then skipped by the counting methods.
	 */
	private String getSessionDpid(Session session ) {
		String callerDpid = null;
		try {
			List<Flow> flows = flowQueryService.getFlowsForSession(session.getSessionId());
			for (Flow f : flows) {
				if (f.getSourceIp().equalsIgnoreCase(session.getFromIP())) {
					callerDpid = f.getSourceDpid();
					break;
				}
			}
		} catch (Exception e) {
			log.error("Invalid session : faild to get DP ID {}", e.getMessage());
			
		}
		
		return callerDpid;
	}

	/* Filling LowestMosReport list from Top TOP_TEN entries */
	private List<LowestMosReport> getLowestMosReportData(
			Map<String, LowestMosReport> sortedDeviceIpLowestMosSessions) {
		int num = 0;
		
		List<LowestMosReport> lowestMosReportData = new ArrayList<>();
		
		for (Entry<String, LowestMosReport> entry : sortedDeviceIpLowestMosSessions.entrySet()) {
			
			if(num >= TOP_TEN) {
				break;
			}
			
			LowestMosReport mosData = entry.getValue();
			
			lowestMosReportData.add(mosData);
			
			num++;
			
		}
		
		log.info("getLowestMosReportData lowestMosReportData {}" , lowestMosReportData.size());
		
		return lowestMosReportData;
	}

	/**
	 * Turns ordered (dpid, count) pairs into report rows in the same order. A dpid the controller
	 * knows gets its remote address, serial number and hardware description. A NotFoundException
	 * gives a row with the session-derived IP or "Not Available" and placeholders elsewhere. A
	 * null DataPathInfo drops the dpid entirely, and exceptions other than NotFoundException
	 * propagate to generateReport.
	 */
	private Map<String, LowestMosReport> convertReportData(Map<String, Long> sortedDeviceLowestMosSessions, Map<String, String> dataPathIpMap) {
		
		Map<String, LowestMosReport> sortedDeviceIpLowestMosSessions = new LinkedHashMap<>();
		
		for (Entry<String, Long> entry : sortedDeviceLowestMosSessions.entrySet()) {

			String dpid = entry.getKey();
			Long numOfLowestMosSessions = entry.getValue();
			
			// Removes null dpids and "UNKNOWN" in any case, which the counting methods can let
			// through.
			if(dpid == null || dpid.equalsIgnoreCase("UNKNOWN")) {
				continue;
			}
			try{
				// Parses the text dpid into the controller's key type; a parse failure is not
				// caught by the NotFoundException handler.
				DataPathId dataPathId =  DataPathId.valueOf(dpid);
				DataPathInfo dpInfo = controllerService.getDataPathInfo(dataPathId);
				if(dpInfo != null) {
					IpAddress ip = dpInfo.remoteAddress();
					log.info("device ip: {} for dpid: {} H/W version{} Device Type Name{} ", ip.toString(), dpid, dpInfo.hardwareDescription(), dpInfo.deviceTypeName());
					LowestMosReport lowestMosReportEntry = new LowestMosReport(ip.toString(), dpInfo.serialNumber(), dpid, dpInfo.hardwareDescription(), numOfLowestMosSessions);
					sortedDeviceIpLowestMosSessions.put(dpid, lowestMosReportEntry);
				}
			}catch(NotFoundException e) {
				
				String ip = dataPathIpMap.get(dpid);
				
				LowestMosReport lowestMosReportEntry = new LowestMosReport(((ip == null || ip.length() == 0) ? NOT_AVAILABLE: ip),
						NOT_AVAILABLE, dpid, NOT_AVAILABLE, numOfLowestMosSessions);
				
				sortedDeviceIpLowestMosSessions.put(dpid, lowestMosReportEntry);
			}
			
		 }
		return sortedDeviceIpLowestMosSessions;
	}
	
	/**
	 * Returns a LinkedHashMap whose iteration order is descending by value, e.g. {A=3, B=5, C=1}
	 * becomes B, A, C. Collections.sort is stable, so equal counts keep the order of the HashMap
	 * input, which is not defined. A null value would throw during comparison, though the counting
	 * methods only store positive counts.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Long> sortMapOnValues(Map<String, Long> unsortedMap) {

		List<Entry<String, Long>> list = new LinkedList<Entry<String, Long>>(unsortedMap.entrySet());
		
		Collections.sort(list, new Comparator<Entry<String, Long>>() {
			@Override
			public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {
				return (o2.getValue()).compareTo( o1.getValue() );
			}
		});
		
		Map<String, Long> sortedMap = new LinkedHashMap<String, Long>();
		
		for (Iterator<Entry<String, Long>> it = list.iterator(); it.hasNext();) {
			Entry<String, Long> entry = it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		
		return sortedMap;
	}
	
	/**
	 * Builds the QoE-state report: counts sessions whose QoE equals qoeState exactly, then runs
	 * the same sort, convert, top-ten and Jasper fill pipeline as the MOS report.
	 */
	@Override
	public UniformPair<String, File> generateReport(Report reportName, Calendar st, Calendar et, SessionQoe qoeState)
			throws Exception {
		
		long startTime = st.getTimeInMillis();
		long endTime = et.getTimeInMillis();
		
		log.info("generateReport(), reportName: {}, startTime: {}, endTime: {}, ", reportName, startTime, endTime);
		
		List<Session> sessions = getSessions(startTime, endTime);
		
		if (sessions == null) {
			throw new NoReportDataException("No data available for the specified parameters.");
		}
		
		Map<String, String> dataPathIpMap = getSwitchInfo(sessions);
		
		log.info("Unacceptable calls report dataPathIpMap size {}", dataPathIpMap.size());
		
		// Sessions with null QoE are skipped, so a null qoeState matches nothing, gives an empty
		// map and raises NoReportDataException below.
		Map<String, Long> deviceHighestUnacceptableCalls = getDeviceByQoEFilter(sessions, qoeState);
		
		if(deviceHighestUnacceptableCalls.isEmpty()) {
			throw new NoReportDataException("No data available for the specified parameters.");
		}
		
		/* Sort by count, highest first */
		Map<String, Long> sortedDeviceHighestUnacceptableCalls = sortMapOnValues(deviceHighestUnacceptableCalls);
		
		Map<String, HighestUnacceptableCallsReport> sortedsortedDeviceIpHighestUnacceptableCalls = convertHighestUnacceptableCallsReportData(sortedDeviceHighestUnacceptableCalls, dataPathIpMap);
		
		JasperDesign designTable = null;
		List<CustomColumn> columns = new ArrayList<>();
		
		// ACCEPTABLE is shown in the header as POOR, while the counting above still used the
		// requested state unchanged.
		SessionQoe sq = (qoeState == SessionQoe.ACCEPTABLE ) ? SessionQoe.POOR : qoeState;
		
		String unacceptableCallsColName = String.format(NUM_OF_HIGHEST_UNACCEPTABLE_CALLS,sq.toString());
		
		// Create Columns
		columns.add(new CustomColumn(IP_ADDRESS, IP_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(DATAPATHID, DATAPATH_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(HARDWARE_VERSION, HARDWARE_VERSION_FIELD, String.class, "$F{%s}", 9));	
		columns.add(new CustomColumn(SERIAL_NUMBER, SERIAL_NUMBER_FIELD, String.class, "$F{%s}", 9));
		columns.add(new CustomColumn(unacceptableCallsColName, NUM_OF_HIGHEST_UNACCEPTABLE_CALLS_FIELD, Long.class, "$F{%s}", 15));
		
		try{
			designTable = createTableReport(columns, false);
			Map<String, Object> parameters = new HashMap<>();
			JasperReport report = JasperCompileManager.compileReport(designTable);
			getEmptyDataPDF();
			
			SimpleDateFormat  format = new SimpleDateFormat("EEE d MMM yyyy hh:mm:ss a z");
			parameters.put("ReportStartTime", format.format(new Date(startTime)));
			parameters.put("ReportEndTime", format.format(new Date(endTime)));
			parameters.put("ReportTitle", HIGHEST_UNACCEPTABLE_CALLS_TITLE);
			
			NonStatisticsCustomDataSource<HighestUnacceptableCallsReport> dataQoeNonStat = NonStatisticsCustomDataSource.create(getHighestUnacceptableCallsReportData(sortedsortedDeviceIpHighestUnacceptableCalls));
			JasperPrint printWithData = JasperFillManager.fillReport(report, parameters, dataQoeNonStat);
			
			StringBuilder cacheName = new StringBuilder();
			// Uses the same cache-name pattern as the MOS report, so both report kinds rely on
			// reportName to keep their cached files apart.
			cacheName.append(reportName.toString()).append("-").append(startTime).append("-").append(endTime).append("-").append(ReportType.table.toString());
			
			return returnPdfLocation(printWithData, cacheName.toString());
			
		} catch (JRException e) {
			log.error("Exception caught e {}", e.getMessage());

			// Jasper failures are logged and returned as a message with a null file instead of
			// being thrown.
			return new UniformPair<String, File>(FAILED_TO_GENERATE_REPORT, null);
		}
		
	}

	

	/**
	 * Tallies, per caller dpid, sessions whose QoE state equals qoeState by reference, recovering
	 * missing dpids from flows as the MOS tally does. Unlike the MOS tally it skips sessions with
	 * null QoE, not null MOS.
	 */
	private Map<String, Long> getDeviceByQoEFilter(List<Session> sessions, SessionQoe qoeState) {
		
		Map<String, Long> deviceHighestUnacceptableCalls = new HashMap<>();
		
		for (Session s : sessions) {
			
			if(s == null  || s.getQoe() == null) {
				continue;
			}
			
			String callerDpid = s.getCallerDpid();
			
			if(callerDpid == null || callerDpid.length() == 0) {
				// Caller dpid is NULL try to get it from the Flows table
				// using FlowQueryService.getFlowsForSession(sessionId)
				//   we'll need to get the source dpid
				
				callerDpid = getSessionDpid(s);
				
				log.info("Fetching caller dpid from Flow table {} ", callerDpid);
				
				if(callerDpid == null) {
					continue;
				}
			}
			
			SessionQoe qoe = s.getQoe();
			
			if(qoeState == qoe) {
				Long numOfUnacceptableCalls = deviceHighestUnacceptableCalls.get(callerDpid);
				
				if(numOfUnacceptableCalls == null) {
					deviceHighestUnacceptableCalls.put(callerDpid, 1L);
				} else {
					numOfUnacceptableCalls++;
					deviceHighestUnacceptableCalls.put(callerDpid, numOfUnacceptableCalls);
				}
				
			}
			
		}
		
		return deviceHighestUnacceptableCalls;
	
	}
	
	/**
	 * Does the same conversion as convertReportData, building HighestUnacceptableCallsReport rows:
	 * controller details when found, fallback IP or placeholders on NotFoundException, and dropped
	 * rows when the controller returns null.
	 */
	private Map<String, HighestUnacceptableCallsReport> convertHighestUnacceptableCallsReportData(
			Map<String, Long> sortedDeviceUnacceptableCalls, Map<String, String> dataPathIpMap) {
		
		Map<String, HighestUnacceptableCallsReport> sortedDeviceIpHighestUnacceptableCalls = new LinkedHashMap<>();
		
		for (Entry<String, Long> entry : sortedDeviceUnacceptableCalls.entrySet()) {

			String dpid = entry.getKey();
			Long numOfHighestUnacceptableCalls = entry.getValue();
			
			if(dpid == null || dpid.equalsIgnoreCase("UNKNOWN")) {
				continue;
			}
			try{
				DataPathId dataPathId =  DataPathId.valueOf(dpid);
				DataPathInfo dpInfo = controllerService.getDataPathInfo(dataPathId);
				if(dpInfo != null) {
					IpAddress ip = dpInfo.remoteAddress();
					log.info("device ip: {} for dpid: {}", ip.toString(), dpid);
					HighestUnacceptableCallsReport unacceptableCallsReportEntry = new HighestUnacceptableCallsReport(ip.toString(), dpInfo.serialNumber(), dpid, dpInfo.hardwareDescription(), numOfHighestUnacceptableCalls);
					sortedDeviceIpHighestUnacceptableCalls.put(dpid, unacceptableCallsReportEntry);
				}
			}catch(NotFoundException e) {
				
				String ip = dataPathIpMap.get(dpid);
				
				HighestUnacceptableCallsReport unacceptableCallsReportEntry = new HighestUnacceptableCallsReport(((ip == null || ip.length() == 0) ? NOT_AVAILABLE: ip),
						NOT_AVAILABLE, dpid, NOT_AVAILABLE, numOfHighestUnacceptableCalls);
				sortedDeviceIpHighestUnacceptableCalls.put(dpid, unacceptableCallsReportEntry);
			}
			
		 }
		return sortedDeviceIpHighestUnacceptableCalls;
		
	}
	
	/* Filling HighestUnacceptableCalls list from Top TOP_TEN entries */
	private List<HighestUnacceptableCallsReport> getHighestUnacceptableCallsReportData(Map<String, HighestUnacceptableCallsReport> sortedDeviceIpUnacceptableCalls) {
			
		int num = 0;
		
		List<HighestUnacceptableCallsReport> highestUnacceptableCallsList = new ArrayList<>();
		
		for (Entry<String, HighestUnacceptableCallsReport> entry : sortedDeviceIpUnacceptableCalls.entrySet()) {
			
			if(num >= TOP_TEN) {
				break;
			}
			
			HighestUnacceptableCallsReport callData = entry.getValue();
			
			highestUnacceptableCallsList.add(callData);
			
			num++;
			
		}
		
		log.info("getHighestUnacceptableCallsReportData highestUnacceptableCallsReportData {}" , highestUnacceptableCallsList.size());
		
		return highestUnacceptableCallsList;
	}
	
	/**
	 * Sets the same fields as the bind methods, for wiring outside the container.
	 */
	public void setSessionQueryService(SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	public void setFlowQueryService(FlowQueryService flowQueryService) {
		this.flowQueryService = flowQueryService;
	}
	
	public void setControllerService(ControllerService controllerService) {
		this.controllerService = controllerService;
	}
	
	
	/**
	 * Called by the container when the mandatory reference becomes available or is replaced.
	 */
	protected void bindSessionQueryService(SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	/**
	 * Clears the field only if it still holds the departing instance, so a replacement bound
	 * before the old one unbinds is not lost.
	 */
	protected void unbindSessionQueryService(SessionQueryService service) {
		if (sessionQueryService == service) {
			sessionQueryService = null;
		}
	}

	protected void bindFlowQueryService(FlowQueryService flowQueryService) {
		this.flowQueryService = flowQueryService;
	}

	/**
	 * Same identity check as unbindSessionQueryService.
	 */
	protected void unbindFlowQueryService(FlowQueryService service) {
		if (flowQueryService == service) {
			flowQueryService = null;
		}
	}
	
	protected void bindControllerService(ControllerService controllerService) {
		this.controllerService = controllerService;
	}

	/**
	 * Same identity check as the other unbind methods.
	 */
	protected void unbindControllerService(ControllerService service) {
		if (controllerService == service) {
			controllerService = null;
		}
	}

	
}
