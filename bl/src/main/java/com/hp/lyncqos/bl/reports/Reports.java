package com.hp.lyncqos.bl.reports;

import com.hp.lyncqos.api.reports.DatabaseException;
import com.hp.lyncqos.api.reports.NoReportDataException;
import com.hp.lyncqos.api.reports.ReportService;
import com.hp.lyncqos.api.reports.UniformPair;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.model.reports.GraphType;
import com.hp.lyncqos.model.reports.Report;
import com.hp.lyncqos.model.reports.ReportType;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi declarative service that publishes ReportService. It builds PDF reports of session quality
 * over a time range, and the row cap for session queries is configured through "dbquery.limit".
 */
@Component(metatype=true)
@Service
public class Reports extends AbstractReport implements ReportService {
	private static final Logger logger = LoggerFactory.getLogger(Reports.class);

	/**
	 * This is a dynamic, mandatory reference, so the service can be swapped at runtime without
	 * deactivating this component. The field is volatile because binding and reading happen on
	 * different threads.
	 */
	@Reference(policy=ReferencePolicy.DYNAMIC, cardinality=ReferenceCardinality.MANDATORY_UNARY)
	protected volatile SessionQueryService sessionQueryService;

	/**
	 * Accepts query limits from 1000 to 50000 inclusive.
	 */
	protected static final Validator<Integer> DB_QUERY_LIMIT_VALIDATOR = new Validator<Integer> () {
		@Override
		public boolean isValid(Integer param) {
			return (param > 0) && (param >= 1000) && (param <= 50000);
		}
	};

	/**
	 * The default of 50000 equals the validator's upper bound and the fallback passed to readInt.
	 */
	@Property(intValue = DEFAULT_DB_QUERY_LIMIT)
	private static final String DB_QUERY_LIMIT_DESC = "dbquery.limit";
	
	public static final String MEDIA_TYPE_FIELD = "MediaType";
	public static final String STREAM_QUALITY_FIELD = "StreamQuality";
	public static final String CALL_START_FIELD = "StartTime";
	public static final String CALL_END_FIELD = "EndTime";
	public static final String CALLER_IP_FIELD = "CallerIP";
	public static final String CALLEE_IP_FIELD = "CalleeIP";
	public static final String CALLER_SWITCH_FIELD = "CallerSwitch";
	public static final String CALLEE_SWITCH_FIELD = "CalleeSwitch";

	public static final String MEDIA_TYPE = "Media Type";
	public static final String STREAM_QUALITY = "Stream Quality";
	public static final String CALL_START = "Start Time";
	public static final String CALL_END = "End Time";
	public static final String CALLER_IP = "Caller IP";
	public static final String CALLEE_IP = "Callee IP";
	public static final String CALLER_SWITCH = "Caller Switch";
	public static final String CALLEE_SWITCH = "Callee Switch";

	public static final String STREAM_QUALITY_GOOD = "Good";
	public static final String STREAM_QUALITY_BAD = "Bad";
	public static final String STREAM_QUALITY_POOR = "Poor";
	
	public static final String MOS_QUALITY_ACCEPTABLE = "MOS 2-4";
	public static final String MOS_QUALITY_GOOD  = "MOS > 4";
	public static final String MOS_QUALITY_BAD = "MOS < 2";
	
	/*
	* Report names
	* */
	public static final String MOS_REPORT_TITLE = "MOS Distribution for Skype Sessions";
	public static final String QOE_DETAIL_REPORT_TITLE = "Stream based detailed QoE for Skype Sessions";
	public static final String QOE_REPORT_TITLE = "Stream based QoE distribution for Skype Sessions";
	
	//Lifecycle Methods
    @Activate
	public void activate(Map<String, Object> properties) {
		logger.info("Activating ReportService");
		parseProps(properties);
	}

	@Deactivate
	public void deactivate() {
		logger.info("Deactivated ReportService");
	}

    /**
     * Runs on activation and on every configuration change, so a new limit applies to the next
     * session query without restarting the component.
     */
    private void parseProps(Map<String, Object> properties) {
    	  DB_QUERY_LIMIT = ConfigUtils.readInt(properties, DB_QUERY_LIMIT_DESC, DB_QUERY_LIMIT_VALIDATOR, DEFAULT_DB_QUERY_LIMIT);
          logger.info("Reports, DB_QUERY_LIMIT is set to [{}]", DB_QUERY_LIMIT);
    }

    @Modified
	protected void modified(Map<String, Object> properties) {
    	parseProps(properties);
	}
	
    /**
	 * Gets the filled report
	 * 
	 * Step 1: Design the required table or chart
	 * Step 2: Query data and fill report data
	 * Step 3: Generate report JasperPrint for required table or chart
	 * Step 4: Generate PDF report
	 * Step 5: Return report file access path
	 * 
	 * @param reportName
	 * 		type of report (qoe/mos/etc)
	 * @param startTime
	 * 		start of report time range
	 * @param endTime
	 * 		end of report time range
	 * @param reportType
	 * 		type of output (graph or table)
	 * @param graphType
	 * 		type of chart from the enum (pie or bar)
	 * @param location
	 * 		the location to report on (filters the sessions of qoe reports)
	 * @return UniformPair({@code String} filename, {@code File} file)
	 * @throws Exception 
	 */
	public UniformPair<String, File> getReport(Report reportName, Calendar startTime, Calendar endTime, ReportType reportType, GraphType graphType, SubnetListDTO location) throws Exception {
		// graphType is dereferenced here, so it must be non-null even when a table is requested.
		logger.info("getReport(), reportName: {}, startTime: {}, endTime: {}, reportType: {}, graphType: {}", reportName, startTime, endTime, reportType.name(), graphType.name());
		if(null != location)
			logger.info("locationName: {}", location.getName());
		else
			logger.info("locationName: not specified");
		
		ReportType reportOutput = reportType;
		GraphType graphOutput = graphType;
		boolean locationFlag = false;

		// Name the PDF is returned under, built from every input that changes the output. Example:
		// qoe, 1000, 2000, graph, pie with no location gives "qoe-1000-2000-graph-pie-All".
		StringBuilder cacheName = new StringBuilder();
		cacheName.append(reportName.toString()).append("-")
			.append(startTime.getTimeInMillis()).append("-")
			.append(endTime.getTimeInMillis()).append("-")
			.append(reportOutput.toString());
		// Table output ignores graphType, so graphType is left out of the name.
		if(reportOutput == ReportType.graph)
			cacheName.append("-").append(graphOutput.toString());
		// Only QoE reports filter by location. MOS names carry no location part, and MOS data
		// ignores location. Whitespace is stripped from the location name in the key.
		if (reportName == Report.qoe) {
			if(null != location) {
				String locationStr = StringUtils.deleteWhitespace(location.getName());
				cacheName.append("-").append(locationStr);
			} else {
				cacheName.append("-").append("All");
			}
			locationFlag = true;
		}

		try{
			/******* 		Create Jasper Design 		*******
			 * 
			 * Design dynamic report (JasperReport)
			 *	parameter (startTime, endTime)
			 *	field (MediaType, StreamQuality)
			 * */
			JasperDesign designTable = null;
			
			switch(reportOutput) {
				case table:
					// Only QoE defines table columns; any other report gets a table built from an
					// empty column list.
					List<CustomColumn> columns = new ArrayList<CustomColumn>();
					switch (reportName) {
						case qoe: {
							// Generate new CustomColumn collection
							columns.add(new CustomColumn(CALL_START, CALL_START_FIELD, Long.class,
									"new Date($F{%s})", 16));
							columns.add(new CustomColumn(CALL_END, CALL_END_FIELD, Long.class,
									"new Date($F{%s})", 16));
							columns.add(new CustomColumn(CALLER_IP, CALLER_IP_FIELD, String.class,
									"$F{%s}", 15)); // max string len of ipv4 "255.255.255.000"
							columns.add(new CustomColumn(CALLER_SWITCH, CALLER_SWITCH_FIELD, String.class,
									"$F{%s}", 23)); // max len of dpid
							columns.add(new CustomColumn(CALLEE_IP, CALLEE_IP_FIELD, String.class,
									"$F{%s}", 15)); // max string len of ipv4 "255.255.255.000"
							columns.add(new CustomColumn(CALLEE_SWITCH, CALLEE_SWITCH_FIELD, String.class,
									"$F{%s}", 23)); // max len of dpid
							columns.add(new CustomColumn(MEDIA_TYPE, MEDIA_TYPE_FIELD, String.class,
									"$F{%s}", 18)); // max len of media type
							columns.add(new CustomColumn(STREAM_QUALITY, STREAM_QUALITY_FIELD, String.class,
									"$F{%s}", 14)); // max len of stream quality
							break;
						}
						default:
							break;
					}
					designTable = createTableReport(columns, true);
					break;
				case graph:
					switch (graphOutput) {
						case pie:
							designTable = createPieChart(locationFlag);
							break;
						case bar:
							designTable = createBarChart(reportName, locationFlag);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			
			/******* 		Create Behavior (JasperPrint) 		*******
			 * 
			 * Behavior dynamic report (JasperPrint) which implements the JasperReport design
			 * and is filled with the queried data
			 */
			Map<String, Object> parameters = new HashMap<String, Object>();

			JasperReport report = JasperCompileManager.compileReport(designTable);
			// Fallback print: combinations that match no fill below, such as a MOS table, return
			// this empty-data document.
			JasperPrint print = getEmptyDataPDF();
			// A local instance keeps the formatter to one thread, since SimpleDateFormat is not
			// thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy hh:mm:ss a z");
			parameters.put("ReportStartTime", format.format(startTime.getTime()));
			parameters.put("ReportEndTime", format.format(endTime.getTime()));
			// ReportLocation is set exactly when locationFlag was passed to the chart designs
			// above.
			if (locationFlag) {
				if(null != location)
					parameters.put("ReportLocation", location.getName());
				else
					parameters.put("ReportLocation", "All");
			}
			
			switch(reportName)
			{
				/* Create report based on the dynamic JasperReport design.
				 * Do not need to dynamically create the behavior (JasperPrint)
				 */
				case qoe:	
					switch(reportOutput)
					{
						case table:	
							/******* 		Implement Fill of QOE details Report 		*******/		
							parameters.put("ReportTitle", QOE_DETAIL_REPORT_TITLE);
							
							// Get the QoE details data source
							NonStatisticsCustomDataSource<SessionReport> dataQoeNonStat =
									NonStatisticsCustomDataSource.create(getQOEDetailsReportData(startTime.getTimeInMillis(), endTime.getTimeInMillis(), location));
							
							// Generate and print QoE details report
							print = JasperFillManager.fillReport(report, parameters, dataQoeNonStat);
							break;
						case graph:
							/******* 		Implement Fill of QOE distribution Report 		*******/
							parameters.put("ReportTitle", QOE_REPORT_TITLE);
							
							// Get the QoE distribution data source
							StatisticsCustomDataSource<String, Long> dataQoeStat =
									StatisticsCustomDataSource.create(getQOEPieReportData(startTime.getTimeInMillis(), endTime.getTimeInMillis(), location));
							
							// Generate and print QoE distribution report
							print = JasperFillManager.fillReport(report, parameters, dataQoeStat);
							break;
						default:
							break;
					}
					break;
					
				default:
					switch(reportName)
					{
						case mos:	
							/******* 		Implement Fill of MOS Distribution Report 		*******/
							parameters.put("ReportTitle", MOS_REPORT_TITLE);
							
							// MOS is filled only as a graph; graphOutput chooses between pie and
							// stacked bar.
							if (reportOutput != ReportType.graph)
								break;
							switch(graphOutput)
							{
								case pie:
									// Get the MOS Pie data source
									StatisticsCustomDataSource<String, Long> dataMosPieStat =
											StatisticsCustomDataSource.create(getMOSPieReportData(startTime.getTimeInMillis(), endTime.getTimeInMillis()));

									// Generate and print MOS Pie report
									print = JasperFillManager.fillReport(report, parameters, dataMosPieStat);
									break;
								case bar:
									// Get the MOS Stacked Bar data source
									NonStatisticsCustomDataSource<MOSReportStackedBarData> dataMosStackedBarStat =
											NonStatisticsCustomDataSource.create(getMOSStackedBarReportData(startTime.getTimeInMillis(), endTime.getTimeInMillis()));
									
									// Generate and print MOS Stacked Bar report
									print = JasperFillManager.fillReport(report, parameters, dataMosStackedBarStat);
									break;
								default:
									break;
							}
							break;
							
						default:
							break;
					}
					break;
			}
			
			return returnPdfLocation(print, cacheName.toString());
			
		} catch (JRException ex) {
			logger.error("Exception of type JRException caught: {}", ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			logger.error("Exception caught: {}", ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Counts sessions per MOS band: below 2.0 is bad, 2.0 to 4.0 inclusive is acceptable, above
	 * 4.0 is good. For example, 2.0 and 4.0 both count as acceptable and 4.01 as good. Null
	 * sessions and sessions without a MOS are skipped, and if none remain NoReportDataException is
	 * thrown.
	 */
	private List<UniformPair<String, Long>> getMOSPieReportData(long startTime, long endTime) throws Exception {
		logger.info("getMOSPieReportData(), startTime: {}, endTime: {}", startTime, endTime);
		
		List<UniformPair<String, Long>> data = new ArrayList<UniformPair<String, Long>>();
		List<Session> sessionData = getSessionData(startTime, endTime);
		
		// MOS quality category counts
		long good = 0;
		long bad = 0;
		long acceptable = 0;
		
		// Iterate through sessions and generate quality category counts
		for (Session session : sessionData) {
			if (session == null || session.getOverallAvgMOS() == null)
				continue;
			
			double mosValue = session.getOverallAvgMOS();
			if (mosValue < 2.0) {
				bad++;
			} else if (mosValue >= 2.0 && mosValue <= 4.0) {
				acceptable++;
			} else {
				good++;
			}
		}
		
		logger.info("MOS > 4 count: {}", good);
		logger.info("MOS 2-4 count: {}", acceptable);
		logger.info("MOS < 2 count: {}", bad);
		
		// Make sure we have data to report
		if (good == 0 && bad == 0 && acceptable == 0)
			throw new NoReportDataException("No data available for the specified parameters.");
		
		// Fill the pair collection
		data.add(new UniformPair<String, Long>(MOS_QUALITY_BAD, bad));
		// Rows are emitted bad, acceptable, good, and the data source yields them in list order.
		data.add(new UniformPair<String, Long>(MOS_QUALITY_ACCEPTABLE, acceptable));
		data.add(new UniformPair<String, Long>(MOS_QUALITY_GOOD, good));
		
		return data;
	}
	
	/**
	 * Splits the range into five slices and counts MOS bands in each, adding three rows per slice
	 * keyed by the slice start. Unlike the pie, all-zero counts do not raise
	 * NoReportDataException.
	 */
	private List<MOSReportStackedBarData> getMOSStackedBarReportData(long startTime, long endTime) throws Exception {
		logger.info("getMOSStackedBarReportData(), startTime: {}, endTime: {}", startTime, endTime);
		
		List<MOSReportStackedBarData> reportData = new ArrayList<MOSReportStackedBarData>();
		List<Session> sessionData = getSessionData(startTime, endTime);

		// Determine the time range
		long loopStartTime = startTime;
		long loopEndTime;
		// Example: start 0 and end 1000 give 200 ms per slice, so the slices are 0-200, 201-401,
		// 402-602, 603-803 and 804-1000, with the last one clamped to the end.
		long sliceDuration = (endTime - startTime) / 5;
		
		// Iterate through sessions and generate quality category counts
		int j = 0; // start session index
		// j is shared across slices and only moves forward, so each session is counted at most
		// once. The counts are right only if sessions arrive ordered by call start.
		for (int i=0; i<=4; i++) {
			logger.info("loopStartTime: {}", loopStartTime);
			// Generate loop start and end time using start of report and number of slices
			loopEndTime = loopStartTime + sliceDuration;
			logger.info("loopEndTime: {}", loopEndTime);
			if (loopEndTime > endTime)
				loopEndTime = endTime;
			
			// Iterate through sessions and generate quality category counts
			long good = 0;
			long bad = 0;
			long acceptable = 0;
			for (; j<sessionData.size(); j++) {
				Session session = sessionData.get(j);
				if (session != null) {
					// A session starting after this slice is left for the next one. Sessions
					// starting after the final slice end are never counted.
					if (session.getCallStart() > loopEndTime)
						break;

					Double mosValue = session.getOverallAvgMOS();
					if (mosValue != null) {
						if (mosValue < 2) {
							bad++;
						} else if (mosValue >= 2 && mosValue <= 4) {
							acceptable++;
						} else {
							good++;
						}
					}
				}
			}
			
			// Rows in each slice go good, acceptable, bad; StackedBarChartCustomizer colours the
			// series by this order.
			reportData.add(new MOSReportStackedBarData(loopStartTime, MOS_QUALITY_GOOD, good));
			reportData.add(new MOSReportStackedBarData(loopStartTime, MOS_QUALITY_ACCEPTABLE, acceptable));
			reportData.add(new MOSReportStackedBarData(loopStartTime, MOS_QUALITY_BAD, bad));
			
			// Next slice starts right after the end of the current one
			loopStartTime = loopEndTime+1;
		}
		
		return reportData;
	}
	
	/**
	 * Keeps sessions where the caller or callee IP falls in location; a null location keeps all
	 * non-null sessions. Throws NoReportDataException if none remain.
	 */
	private List<SessionReport> getQOEDetailsReportData(long startTime, long endTime, SubnetListDTO location) throws Exception {
		logger.info("getQOEDetailsReportData(), startTime: {}, endTime: {}", startTime, endTime);
		if(null != location)
			logger.info("locationName: {}", location.getName());
		else
			logger.info("locationName is not specified");

		List<SessionReport> sessionReportData = new ArrayList<SessionReport>();
		List<Session> sessionData = getSessionData(startTime, endTime);
		
		// Iterate through sessions and collect the ones to report
		for (Session session : sessionData) {
			if (session == null)
				continue;
			
			// If location is specified
			if (location != null) {
				IpAddress fromIP = IpAddress.valueOf(session.getFromIP());
				IpAddress toIP = IpAddress.valueOf(session.getToIP());
				if (!location.contains(fromIP) && !location.contains(toIP))
					continue;
			}
			
			SessionReport sr = new SessionReport(session);
			sessionReportData.add(sr);
		}
		
		logger.info("sessionReportData.size(): {}", sessionReportData.size());
		
		// Make sure we have data to report
		if (sessionReportData.size() == 0)
			throw new NoReportDataException("No data available for the specified parameters.");
		
		return sessionReportData;
	}

	/**
	 * Uses the same location rule as the detail data. Stream quality is matched
	 * case-insensitively: Good and Bad count as such, other non-blank values count as Poor, and
	 * null or blank values are not counted.
	 */
	private List<UniformPair<String, Long>> getQOEPieReportData(long startTime, long endTime, SubnetListDTO location) throws Exception {
		logger.info("getQOEPieReportData(), startTime: {}, endTime: {}", startTime, endTime);
		if(null != location)
			logger.info("locationName: {}", location.getName());
		else
			logger.info("locationName is not specified");

		List<UniformPair<String, Long>> data = new ArrayList<UniformPair<String, Long>>();
		long good = 0;
		long bad = 0;
		long poor = 0;
		List<Session> sessionData = getSessionData(startTime, endTime);
		
		// Iterate through sessions and generate quality category counts
		for (Session session : sessionData) {
			if (session == null)
				continue;
			
			// If location is specified
			if (location != null) {
				IpAddress fromIP = IpAddress.valueOf(session.getFromIP());
				IpAddress toIP = IpAddress.valueOf(session.getToIP());
				if (!location.contains(fromIP) && !location.contains(toIP))
					continue;
			}

			String streamQuality = session.getStreamquality();
			if (streamQuality != null && !streamQuality.trim().isEmpty()) {
				if (streamQuality.equalsIgnoreCase(STREAM_QUALITY_GOOD)) {
					good++;
				} else if (streamQuality.equalsIgnoreCase(STREAM_QUALITY_BAD)) {
					bad++;
				} else { // any other non-empty quality counts as poor
					poor++;
				}
			}
		}
		
		// Make sure we have data to report
		if (good == 0 && bad == 0 && poor == 0)
			throw new NoReportDataException("No data available for the specified parameters.");
		
		// Fill the pair collection
		data.add(new UniformPair<String, Long>(STREAM_QUALITY_BAD, bad));
		data.add(new UniformPair<String, Long>(STREAM_QUALITY_POOR, poor));
		data.add(new UniformPair<String, Long>(STREAM_QUALITY_GOOD, good));
		
		return data;
	}
	
	/**
	 * Shared query for all reports, capped at DB_QUERY_LIMIT rows. Any query failure is logged and
	 * replaced by DatabaseException. An empty result raises NoReportDataException, so callers
	 * always receive a non-empty list, though it may hold null sessions.
	 */
	private List<Session> getSessionData(long startTime, long endTime) throws Exception {
		logger.info("getSessionData(), from time{} to time: {}", startTime, endTime);
		logger.info("DB_QUERY_LIMIT: {}", DB_QUERY_LIMIT);
		
		List<Session> sessionData = null;
		try {
			sessionData = sessionQueryService.getSessionsInTimeRange(
					startTime, endTime, DB_QUERY_LIMIT);
		}
		catch (Exception ex) {
			logger.error("Exception: ", ex);
			throw new DatabaseException("Database query failed");
		}
		
		logger.info("Session data size: {}", sessionData.size());
		
		// Make sure we have data to report
		if (sessionData.size() == 0)
			throw new NoReportDataException("No data available for the specified parameters.");
		
		return sessionData;
	}
	
	public SessionQueryService getSessionQueryService() {
		return sessionQueryService;
	}

	public void setSessionQueryService(SessionQueryService SessionQueryService) {
		this.sessionQueryService = SessionQueryService;
	}
	
	protected void bindSessionQueryService(final SessionQueryService sessionQueryService) {
		this.sessionQueryService = sessionQueryService;
	}

	protected void unbindSessionQueryService(final SessionQueryService service) {
		// Clears the field only if the departing service is the one held, so a replacement bound
		// before the old one is unbound stays in place.
		if (sessionQueryService == service) {
			sessionQueryService = null;
		}
	}
}
