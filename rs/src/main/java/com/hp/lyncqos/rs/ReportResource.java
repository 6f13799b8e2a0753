/*
 * Exposes two HTTP GET endpoints under "reports": one validates a report request and has a report
 * service write a PDF, and the other returns a PDF by name. The create endpoint first turns the
 * optional start and end strings into a checked time window with getTimeBoundaries, which uses
 * parseIso8601Date. It then rejects unsupported combinations of report name, report type and graph
 * type. Two report names go to TopTenSwitchesProblemService and all others go to ReportService.
 * Both endpoints locate files in the same fixed folder, and create answers with the generated
 * report's name only after it confirms the PDF exists there.
 */
package com.hp.lyncqos.rs;

import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.reports.DatabaseException;
import com.hp.lyncqos.api.reports.NoReportDataException;
import com.hp.lyncqos.api.reports.ReportService;
import com.hp.lyncqos.api.reports.TopTenSwitchesProblemService;
import com.hp.lyncqos.api.reports.UniformPair;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.model.reports.GraphType;
import com.hp.lyncqos.model.reports.Report;
import com.hp.lyncqos.model.reports.ReportType;
import com.hp.lyncqos.rs.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.rs.misc.ControllerResource;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("reports")
public class ReportResource extends ControllerResource {
	private static final Logger logger = LoggerFactory.getLogger(ReportResource.class);

	/**
	 * Suffix that create appends to the service's returned name when it checks for the generated
	 * file.
	 */
	private static final String PDF = ".pdf";
	/**
	 * Folder shared by both endpoints: create looks here for the generated PDF and download reads
	 * from it.
	 */
	private final static String rootPath = "/tmp/";

	/**
	 * @param reportName
	 *            Name of the report
	 * @param startTime
	 *            Start time
	 * @param endTime
	 *            End time
	 * @param reportType
	 *            Report type (table/graph)
	 * @param graphType
	 *            Graph type
	 * @return Name of the generated pdf report
	 */
	@GET
	@Path("/create")
	public Response getReports(@QueryParam("reportName") Report reportName, @QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("reportType") ReportType reportType,
			@QueryParam("graphType") GraphType graphType, @QueryParam("locationName") String locationName,
			@QueryParam("averageMos") Double averageMos, @QueryParam("qoeState") SessionQoe qoeState) throws Exception {
		logger.info("Method: GET");
		logger.info(
				"URL: /reports reportName={} startTime={} endTime={} reportType={} graphType={} locationName: {} averageMos: {} qoeState: {}",
				reportName, startTime, endTime, reportType, graphType, locationName, averageMos, qoeState);
		CustomBadRequestBuilder badRequest = null;

		// Every service call below reads the start and end from this pair. Any
		// IllegalArgumentException from the time checks becomes an INVALID_PARAM response carrying
		// that check's own message.
		UniformPair<DateTime, DateTime> dates = null;
		try {
			dates = getTimeBoundaries(startTime, endTime);
		} catch (IllegalArgumentException e) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, e.getMessage());
			logger.info("Error reading dates {}", e.getMessage());
			throw badRequest.build();
		}
		
		// Applies to every report name: a graph request must name a real graph type, so graph with
		// none or with no graph type is rejected as MISSING_PARAM.
		if ((reportType == ReportType.graph) && ((graphType == null) || (graphType == GraphType.none))) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, "Rejecting empty graph type parameter");
			logger.error("Rejecting empty graph type parameter");
			throw badRequest.build();
		}

		// The earlier graph check already covers graph with no real type, so here mos additionally
		// rejects a null or table report type.
		if (reportName == Report.mos) {
			if ((reportType == null) || (reportType != ReportType.graph) || (graphType == GraphType.none)
					|| (graphType == null)) {
				badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM,
						"Report combination not supported.");
				logger.error("Report combination not supported. reportName: {}, reportType: {}, graphType: {}",
						reportName, reportType, graphType);
				throw badRequest.build();
			}
		}

		if (reportName == Report.topTenLowestMos) {
			// The && binds tighter than ||, so this rejects a null type, or graph with none, bar
			// or pie. Any other graph type passes, skips the table branch and continues to the
			// general ReportService path below.
			if ((reportType == null) || (reportType == ReportType.graph)
					&& ((graphType == GraphType.none) || (graphType == GraphType.bar) || (graphType == GraphType.pie))) {
				badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM,
						"Report combination not supported.");
				logger.error("Report combination not supported. reportName: {}, reportType: {}, graphType: {}",
						reportName, reportType, graphType);
				throw badRequest.build();
			}
			// Only table requests are served by the top-ten service, with averageMos passed
			// through as the threshold argument; this call is not guarded against a null
			// averageMos.
			if (reportType.equals(ReportType.table)) {
				UniformPair<String, File> pdfFileInfo = null;
				try {
					final TopTenSwitchesProblemService topTenSvc = get(TopTenSwitchesProblemService.class);
					pdfFileInfo = topTenSvc.generateReport(reportName, dates.getFirst().toGregorianCalendar(),
							dates.getSecond().toGregorianCalendar(), averageMos);
				} catch (NoReportDataException e) {
					logger.error("NoReportDataException caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.NO_DATA, e.getMessage());
					throw badRequest.build();
				} catch (DatabaseException e) {
					logger.error("NoReportDataException caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.DB_ERROR, e.getMessage());
					throw badRequest.build();
				} catch (Exception e) {
					logger.error("Exception caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.RUNTIME_ERROR,
							"Runtime exception occurred while generating report");
					throw badRequest.build();
				}
				// The service returns the name without its extension, so the expected path is the
				// folder, the name and ".pdf". A missing file is reported as MISSING_PARAM, not as
				// a server error.
				File f = new File(rootPath + pdfFileInfo.getFirst() + PDF);

				if (!f.exists()) {
					badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
							"Rejecting given input parameters");
					logger.error("Rejecting given input parameters");
					throw badRequest.build();
				}
				// The response body is the bare report name, not the file contents.
				return Response.ok(pdfFileInfo.getFirst()).build();
			}
		} else if (reportName == Report.topTenHighUnacceptableCalls) {
			if ((reportType == null) || (reportType == ReportType.graph)
					&& ((graphType == GraphType.none) || (graphType == GraphType.bar) || (graphType == GraphType.pie))) {
				badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM,
						"Report combination not supported.");
				logger.error("Report combination not supported. reportName: {}, reportType: {}, graphType: {}",
						reportName, reportType, graphType);
				throw badRequest.build();
			}
			// Same routing as the branch above, but this report needs a QoE state instead of an
			// average MOS.
			if (reportType.equals(ReportType.table)) {
				if (qoeState == null) {
					badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, "QoE state is not selected");
					logger.error("Report combination not supported. reportName: {}, reportType: {}, graphType: {}",
							reportName, reportType, graphType);
					throw badRequest.build();
				}
				final TopTenSwitchesProblemService topTenSvc = get(TopTenSwitchesProblemService.class);
				// A requested POOR state is sent to the service as ACCEPTABLE; every other state
				// is sent unchanged.
				SessionQoe sq = (qoeState == SessionQoe.POOR) ? SessionQoe.ACCEPTABLE : qoeState;
				UniformPair<String, File> pdfFileInfo = null;
				try {
					pdfFileInfo = topTenSvc.generateReport(reportName, dates.getFirst().toGregorianCalendar(),
							dates.getSecond().toGregorianCalendar(), sq);
				} catch (NoReportDataException e) {
					logger.error("NoReportDataException caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.NO_DATA, e.getMessage());
					throw badRequest.build();
				} catch (DatabaseException e) {
					logger.error("NoReportDataException caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.DB_ERROR, e.getMessage());
					throw badRequest.build();
				} catch (Exception e) {
					logger.error("Exception caught: {}", e.getMessage());
					badRequest = new CustomBadRequestBuilder(ErrorCode.RUNTIME_ERROR,
							"Runtime exception occurred while generating report ");
					throw badRequest.build();
				}

				File f = new File(rootPath + pdfFileInfo.getFirst() + PDF);

				if (!f.exists()) {
					badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
							"Rejecting given input parameters");
					logger.error("Rejecting given input parameters");
					throw badRequest.build();
				}
				return Response.ok(pdfFileInfo.getFirst()).build();
			}
		}

		// Set only for the qoe report; for every other report it stays null and is passed to
		// ReportService as null.
		SubnetListDTO location = null;
		if (reportName == Report.qoe) {
			// For qoe, a null report type and graph with bar are rejected; an empty or absent
			// locationName means no location filter.
			if ((reportType == null) || (reportType == ReportType.graph) && (graphType == GraphType.bar)) {
				badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM,
						"Report combination not supported.");
				logger.error("Report combination not supported. reportName: {}, reportType: {}, graphType: {}",
						reportName, reportType, graphType);
				throw badRequest.build();
			}

			if ((null != locationName) && !locationName.isEmpty()) {
				final LocationBWQosService locationSvc = get(LocationBWQosService.class);
				// Matching is exact and case-sensitive. If several subnets share the name, the
				// last one in the list wins.
				for (SubnetListDTO lLocation : locationSvc.getAllSubnetList()) {
					if (lLocation.getName().equals(locationName)) {
						location = lLocation;
					}
				}
				if (location == null) {
					badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM,
							"Configured location not found with name: " + locationName);
					logger.error("Configured location not found with name: {}", locationName);
					throw badRequest.build();
				}
			}
		}

		// Reached by every report name except top-ten table requests, which have already returned
		// above.
		final ReportService reportSvc = get(ReportService.class);
		UniformPair<String, File> pdfFileInfo = null;

		try {
			// A table request always passes GraphType.none, whatever graphType was given. A null
			// reportType throws inside this try and ends in the generic RUNTIME_ERROR response.
			if (reportType.equals(ReportType.table)) {
				pdfFileInfo = reportSvc.getReport(reportName, dates.getFirst().toGregorianCalendar(),
						dates.getSecond().toGregorianCalendar(), reportType, GraphType.none, location);
			} else {
				pdfFileInfo = reportSvc.getReport(reportName, dates.getFirst().toGregorianCalendar(),
						dates.getSecond().toGregorianCalendar(), reportType, graphType, location);
			}
		} catch (NoReportDataException e) {
			logger.error("NoReportDataException caught: {}", e.getMessage());
			badRequest = new CustomBadRequestBuilder(ErrorCode.NO_DATA, e.getMessage());
			throw badRequest.build();
		} catch (DatabaseException e) {
			logger.error("NoReportDataException caught: {}", e.getMessage());
			badRequest = new CustomBadRequestBuilder(ErrorCode.DB_ERROR, e.getMessage());
			throw badRequest.build();
		} catch (Exception e) {
			logger.error("Exception caught: {}", e.getMessage());
			badRequest = new CustomBadRequestBuilder(ErrorCode.RUNTIME_ERROR,
					"Runtime exception occurred while generating report");
			throw badRequest.build();
		}

		// A result with no File gives a plain 500 with no body. This check runs before the
		// file-existence check.
		if (pdfFileInfo.getSecond() == null) {
			return Response.serverError().build();
		}

		File f = new File(rootPath + pdfFileInfo.getFirst() + PDF);

		if (!f.exists()) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
					"Rejecting given input parameters");
			logger.error("Rejecting given input parameters");
			throw badRequest.build();
		}

		return Response.ok(pdfFileInfo.getFirst()).build();
	}

	/**
	 * Builds the [start, end] window used by create. A missing start defaults to 24 hours ago,
	 * rounded down to the hour, and a missing end defaults to now. Strings that do not parse throw
	 * IllegalArgumentException with the message returned to the client.
	 */
	public static UniformPair<DateTime, DateTime> getTimeBoundaries(String startTimeStr, String endTimeStr) {
		DateTime startTime;
		if (startTimeStr != null) {
			startTime = parseIso8601Date(startTimeStr);
			if (startTime == null) {
				throw new IllegalArgumentException("Invalid start time.'");
			}
		} else {
			// Example: at 14:37 with no start given, tempStart is 14:37 yesterday and withTime
			// zeroes the minutes, giving 14:00 yesterday.
			DateTime tempStart = DateTime.now().minusHours(24);
			startTime = tempStart.withTime(tempStart.getHourOfDay(), 0, 0, 0);
		}

		DateTime endTime;
		if (endTimeStr != null) {
			endTime = parseIso8601Date(endTimeStr);
			if (endTime == null) {
				throw new IllegalArgumentException("Invalid end time.");
			}
		} else {
			endTime = DateTime.now();
		}

		// Each check calls DateTime.now() again, so the reference instant shifts slightly between
		// checks.
		if (startTime.isAfter(DateTime.now())) {
			throw new IllegalArgumentException("Start time cannot be in the future.");
		}

		// Equal start and end pass, because only a strictly earlier end is rejected.
		if (endTime.isBefore(startTime)) {
			throw new IllegalArgumentException("End time must be greater than start time.");
		}

		// The end may lie up to five minutes ahead of now, while the start may not lie ahead of
		// now at all.
		DateTime futureCutoff = DateTime.now();
		futureCutoff = futureCutoff.plusMinutes(5);

		if (endTime.isAfter(futureCutoff)) {
			throw new IllegalArgumentException("End time cannot be in the future.");
		}

		// Example: a start six days ago is rejected, while one four days ago passes if the other
		// checks allow it.
		DateTime pastCutoff = DateTime.now();
		/**
		 * Kept it as 5 days
		 */
		pastCutoff = pastCutoff.minusDays(5);

		if (startTime.isBefore(pastCutoff)) {
			throw new IllegalArgumentException(
					"History available for 5 days only! Pick a start time in the recent 5 days.");
		}

		return UniformPair.newInstance(startTime, endTime);
	}

	/**
	 * Returns null both for null input and for text that Joda's ISO parser rejects, so callers
	 * treat null as the only failure signal.
	 */
	public static DateTime parseIso8601Date(String dateString) {
		if (dateString == null) {
			return null;
		}

		DateTime dt = null;

		try {
			dt = DateTime.parse(dateString);
		} catch (IllegalArgumentException e) {
			// ignore message
		}
		return dt;
	}
	
	/**
	 * Streams the file from the report folder as a PDF attachment. The name is used as given, with
	 * no ".pdf" appended and no existence check, so the request must carry the full file name
	 * including its extension.
	 */
	@GET
	@Produces("application/pdf")
	@Path("/download")	
	public Response downloadReports(@QueryParam("reportName") String reportName) {	
		// only the plain file name is used, so the lookup stays inside the report folder
		String fileName = (reportName == null) ? null : new File(reportName).getName();
		ResponseBuilder response = Response.ok(new File(rootPath + fileName));
		response.header("Content-Type", "application/pdf");
	    response.header("Content-Disposition",
			"attachment; filename=\"" + fileName + "\"");
		return response.build();	
	}
}
