/*
 * Serves the qoeAlarmConfig REST path. GET and POST on the base path read and write the alarm
 * thresholds: minimum calls for critical, minimum calls for warning, and minimum MOS. GET and POST
 * on one sub-segment read and write the window size and cool-down time. Every handler fetches
 * LyncQoeAlarmService through get and converts between JSON and the service DTOs. Each POST runs
 * its private validator first, which returns an error JSON string or null, and it parses numbers
 * and calls the service only after null. Failures get an error body whose status is 500, 400 or
 * 200, depending on the handler.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LyncQoeAlarmConfigDTO;
import com.hp.lyncqos.model.dto.QoeAlarmWindowDTO;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.system.SystemRole;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API Lync QoE alarm configurations
 *
 */
@Path("qoeAlarmConfig")
public class LyncQoeAlarmConfigResource extends ControllerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(LyncQoeAlarmConfigResource.class);

	/**
	 * Used both as the wrapper key passed to parse and as the key of the posted array whose first
	 * element holds the thresholds.
	 */
	private static final String QOE_ALARM_CONFIG = "qoeAlarmConfig";
	/**
	 * Field names shared by the JSON responses and the posted requests, so renaming one changes
	 * both directions of the wire format.
	 */
	private static final String MINCALLS_CRITICAL = "minCallsForCritical";
	private static final String MINCALLS_WARNING = "minCallsForWarning";
	private static final String MIN_MOS = "minMOS";
	private static final String WINDOW_SIZE = "windowSize";
	private static final String COOL_DOWN_TIME = "coolDownTime";

	/**
	 * Returns Lync QoE Alarm configuration
	 *
	 * @return configuration
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLyncQoeAlarmConfig() {
		LOGGER.debug("REST API: Get Skype for Business, QOE alarm Config");
		// If the lookup yields null, the NullPointerException from the first service call lands in
		// the catch below and is answered as a 500.
		LyncQoeAlarmService qoeAlarmService = get(LyncQoeAlarmService.class);
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode node = mapper.createObjectNode();
			LyncQoeAlarmConfigDTO qoeAlarmConfig=qoeAlarmService.getQoeAlarmConfig();
				node.put(MINCALLS_CRITICAL,qoeAlarmConfig.getMinCallsForCritical());
				node.put(MINCALLS_WARNING,qoeAlarmConfig.getMinCallsForWarning());
				node.put(MIN_MOS,qoeAlarmConfig.getMinMOS());
				return ok(node.toString()).build();
		} catch (Exception e) {
			LOGGER.error("getSkypeforBusinessQoeAlarmConfig exception: {}" + e);
			// Any exception, including a null DTO from the service, becomes a 500 whose body is
			// concatenated around the exception message.
			return ok("{ \"error\":\"Could not retrieve QOE Alarm Config : " + e.getMessage()+"\"}").status(500)
					.build();
		}
	}

	/**
	 * Returns Lync QoE Window Size And CoolDownTime
	 *
	 * @return window size and cool down time
	 */
	@GET
	@Path("{windowSizeAndCoolDownTime}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getWindowSizeAndCoolDownTime() {
		// The path is a template parameter, so a GET to any single segment beneath qoeAlarmConfig
		// reaches this method, not only the literal windowSizeAndCoolDownTime.
		LOGGER.debug("REST API: Get Skype for Business,QOE alarm Window Size And CoolDownTime");
		LyncQoeAlarmService qoeAlarmService = get(LyncQoeAlarmService.class);
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode node = mapper.createObjectNode();
			QoeAlarmWindowDTO qoeAlarmWindowDTO = qoeAlarmService.getWindowSizeAndCoolDownTime();
			node.put(WINDOW_SIZE,qoeAlarmWindowDTO.getWindowSize());
			node.put(COOL_DOWN_TIME,qoeAlarmWindowDTO.getCoolDownTime());

			return ok(node.toString()).build();
		} catch (Exception e) {
			LOGGER.error("getQoeAlarmWindowSizeAndCoolDownTime exception: {}" + e);
			return ok("{ \"error\":\"Could not retrieve QOE Alarm Window Size And CoolDownTime: " + e.getMessage()+"\"}").status(500)
					.build();
		}
	}

	/**
	 * Adds, updates or clears Qoe Alarm Config
	 *
	 * @param request
	 *            list of Lync Qoe Alarm Config
	 * @return status
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setLyncQoeAlarmConfig(final String request) {
		LOGGER.debug("REST API: Set Skype for Business,QOE alarm Config");
		LyncHAService haSvc = get(LyncHAService.class);
		// The write is refused only when an HA service exists, the node is teamed and its role is
		// not LEADER; with no HA service or no team it goes ahead. The refusal carries status 200,
		// so clients must inspect the body.
		if (haSvc != null && haSvc.isTeamed() && haSvc.getRole() != SystemRole.LEADER) {
			// update/delete cluster config must be done from leader
			LOGGER.error("Config:Skype for Business,QOE alarm Configuration must be done from the leader.");
			return ok("{ \"error\": \" Skype for Business,QOE Alarm Configuration must be done from the leader.\"}")
					.status(200).build();
		}

		try {
			LyncQoeAlarmService qoeAlarmService = get(LyncQoeAlarmService.class);
			ObjectMapper mapper = new ObjectMapper();
			// A root with no fields, such as {}, gets an empty ok response and changes nothing.
			JsonNode root = parse(mapper, request, QOE_ALARM_CONFIG);
			if (root.size() == 0) {
				return ok().build();
			}
			// Only the first element of the array is read and later ones are ignored; a missing
			// key or empty array ends in the catch as a 500.
			JsonNode list = root.get(QOE_ALARM_CONFIG);
			JsonNode qoeAlarmConfigJson = list.get(0);
			// Validation runs before the parsing below, so parseInt and parseDouble only see
			// strings the validator already parsed. A validation error is returned with status
			// 200.
			String err = validateQoeAlarmConfigJson(qoeAlarmConfigJson);
			if (err != null) {
				return ok(err).status(200).build();
			}
			String minCallsCriticalString = qoeAlarmConfigJson.get(MINCALLS_CRITICAL).asText();
			String minCallsWarningString = qoeAlarmConfigJson.get(MINCALLS_WARNING).asText();
			String minMOSString = qoeAlarmConfigJson.get(MIN_MOS).asText();

			// Three empty fields clear the whole configuration instead of updating it; the
			// validator returns null for this same case.
			if (minMOSString.isEmpty() && minCallsCriticalString.isEmpty() && minCallsWarningString.isEmpty()) {
				qoeAlarmService.clearQoeAlarmConfig();
				return ok().build();
			}

			// Only non-empty fields are set. The validator has ensured that MOS and at least one
			// call count are present, so an absent count keeps the DTO default.
			LyncQoeAlarmConfigDTO qoeAlarmConfigDTO = new LyncQoeAlarmConfigDTO();
			if (!minCallsCriticalString.isEmpty()) {
				qoeAlarmConfigDTO.setMinCallsForCritical(Integer.parseInt(minCallsCriticalString));
			}
			if (!minCallsWarningString.isEmpty()) {
				qoeAlarmConfigDTO.setMinCallsForWarning(Integer.parseInt(minCallsWarningString));
			}
			if (!minMOSString.isEmpty()) {
				qoeAlarmConfigDTO.setMinMOS(Double.parseDouble(minMOSString));
			}
			qoeAlarmService.updateQoeAlarmConfig(qoeAlarmConfigDTO);
			return ok().build();

		} catch (Exception ex) {
			LOGGER.error("Config: set QOE alarm Config exception: {}", ex.getMessage());
			EventLogUtils.logErrorEvent("set QOE alarm Config failed", EventLogArea.CONFIGURATION);
			// Unlike the other error bodies here, this one is plain text rather than JSON.
			return ok("set QOE Alarm Config failed : " + ex.getMessage()).status(500).build();
		}
	}

	/*
	 * Adds or updates Qoe Alarm Window Size And CoolDown Time
	 *
	 * @param request list of Lync Qoe Alarm windowSizeAndCoolDownTime json
	 *
	 * @return status
	 */
	@POST
	@Path("{windowSizeAndCoolDownTime}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateWindowSizeAndCoolDownTime(final String request) {
		// Any failure, whether from validation, parsing or the service, is answered with status
		// 400.
		LOGGER.info("REST API: Adding new WindowSize And CoolDownTime");
		String windowSizeString = "";
		String coolDownTimeString = "";
		String err;

		try {
			LyncQoeAlarmService qoeAlarmService = get(LyncQoeAlarmService.class);
			ObjectMapper mapper = new ObjectMapper();
			// Unlike the threshold POST, the node returned by parse is itself the object holding
			// windowSize and coolDownTime.
			JsonNode windowSizeAndCoolDownTimeJson = parse(mapper, request, "windowSizeAndCoolDownTime");
			err = validateWindowSizeAndCoolDownTime(windowSizeAndCoolDownTimeJson);
			if (err != null) {
				return ok(err).status(400).build();
			}
			windowSizeString = windowSizeAndCoolDownTimeJson.get(WINDOW_SIZE).asText();
			coolDownTimeString = windowSizeAndCoolDownTimeJson.get(COOL_DOWN_TIME).asText();
			long windowSize = Long.parseLong(windowSizeString);
			long coolDownTime = Long.parseLong(coolDownTimeString);
			QoeAlarmWindowDTO qoeAlarmWindowDTO = new QoeAlarmWindowDTO();
			qoeAlarmWindowDTO.setWindowSize(windowSize);
			qoeAlarmWindowDTO.setCoolDownTime(coolDownTime);
			qoeAlarmService.updateWindowSizeAndCoolDownTime(qoeAlarmWindowDTO);
			return ok().build();
		} catch (Exception ex) {
			LOGGER.error("Update WindowSizeAndCoolDownTime exception: {}", ex.getMessage());
			// The body is built through an ObjectNode, so the exception message is escaped as a
			// JSON string value.
			return ok(new ObjectMapper().createObjectNode().put("error", "Could not update WindowSize And CoolDownTime " + ex.getMessage()).toString()).status(400)
					.build();
		}
	}

	/*
	 * Validates whether Alarm config request is proper
	 *
	 * @param qoeAlarmConfigJson Lync Qoe Alarm config json
	 *
	 * @return error json, or null if valid
	 */
	private String validateQoeAlarmConfigJson(JsonNode qoeAlarmConfigJson) {
		// The first failing check wins, in this order: all fields empty is valid, MOS present, at
		// least one count present, counts are integers above zero, MOS parses and lies in
		// 1.0..5.0, and critical exceeds warning when both are given. For example, critical "5",
		// warning "5" and MOS "3.5" pass until the last check and fail because 5 <= 5.
		String err = "";
		// For a missing field, get returns null and asText throws a NullPointerException, which
		// reaches the caller's catch instead of yielding one of these messages.
		String minCallsCriticalString = qoeAlarmConfigJson.get(MINCALLS_CRITICAL).asText();
		String minCallsWarningString = qoeAlarmConfigJson.get(MINCALLS_WARNING).asText();
		String minMOSString = qoeAlarmConfigJson.get(MIN_MOS).asText();
		int minCallsCritical = 0;
		int minCallsWarning = 0;
		double minMOS = 0.0;
		
		if (minMOSString.isEmpty() && minCallsCriticalString.isEmpty() && minCallsWarningString.isEmpty()) {
			return null;
		}

		if (minMOSString.isEmpty()) {
			err = "{ \"error\" : \"Min MOS Score Field Empty.\"}";
			return err;
		}
		if (minCallsCriticalString.isEmpty() && minCallsWarningString.isEmpty()) {
			err = "{ \"error\":\"Enter atleast one of Critical and Warning fields.\"}";
			return err;
		}
		try {
			// parseInt rejects decimals, so a count of 3.0 yields the not-integers error.
			if (!minCallsCriticalString.isEmpty()) {
				minCallsCritical = Integer.parseInt(minCallsCriticalString);
			}
			if (!minCallsWarningString.isEmpty()) {
				minCallsWarning = Integer.parseInt(minCallsWarningString);
			}
		} catch (NumberFormatException e) {
			err = "{ \"error\":\"Critical and Warning Fields not Integers.\"}";
			return err;
		}

		// Only supplied counts are checked, so an absent count keeps its placeholder 0 without
		// tripping this error.
		if ((!minCallsCriticalString.isEmpty() && minCallsCritical <= 0)
				|| (!minCallsWarningString.isEmpty() && minCallsWarning <= 0)) {
			err = "{ \"error\":\"Critical and Warning Fields should be greater than zero.\"}";
			return err;
		}
		try {
			minMOS = Double.parseDouble(minMOSString);
		} catch (NumberFormatException e) {
			err = "{ \"error\":\"Min MOS Score Not a Number\"}";
			return err;
		}

		// Both bounds are inclusive: 1.0 and 5.0 pass, while 0.9 and 5.1 fail.
		if (minMOS > 5.0 || minMOS < 1.0) {
			err = "{ \"error\":\"Min MOS Score should lie between 1.0 and 5.0\"}";
			return err;
		}
		if (!minCallsCriticalString.isEmpty() && !minCallsWarningString.isEmpty()
				&& minCallsCritical <= minCallsWarning) {
			err = "{ \"error\":\"Critical should be greater than Warning.\"}";
			return err;
		}
		return null;
	}

	/*
	 * Validates whether windowSize And CoolDown Time request is proper
	 *
	 * @param windowSizeAndCoolDownTimeJson Lync Qoe Alarm windowSizeAndCoolDownTime json
	 *
	 * @return error json, or null if valid
	 */
	private String validateWindowSizeAndCoolDownTime(JsonNode windowSizeAndCoolDownTimeJson) {
		// Cool-down must be strictly greater than window size: 300 and 300 fails, while 300 and
		// 600 passes.
		String err = "";
		String windowSizeString = "";
		String coolDownString = "";
		try{
			// A missing field or a null node throws a NullPointerException here, which is turned
			// into the NULL error instead of escaping.
			windowSizeString = windowSizeAndCoolDownTimeJson.get(WINDOW_SIZE).asText();
			coolDownString = windowSizeAndCoolDownTimeJson.get(COOL_DOWN_TIME).asText();
		}
		catch (NullPointerException e) {
			err = "{ \"error\":\"WindowSize Or CoolDownTime NULL\"}";
			return err;
		}
		if (windowSizeString.isEmpty() || coolDownString.isEmpty()) {
			err = "{ \"error\":\"WindowSize Or CoolDownTime Field Empty\"}";
			return err;
		}
		long windowSize;
		long coolDownTime;
		try {
			windowSize = Long.parseLong(windowSizeString);
			coolDownTime = Long.parseLong(coolDownString);
		} catch (NumberFormatException e) {
			err = "{ \"error\":\"WindowSize Or CoolDownTime Not Long\"}";
			return err;
		}
		if (windowSize >= coolDownTime) {
			err = "{ \"error\":\"CoolDownTime should be greater than WindowSize\"}";
			return err;
		}
		return null;
	}
}
