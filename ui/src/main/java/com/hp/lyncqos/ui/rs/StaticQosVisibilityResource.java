/*
 * Serves GET "qosvisibility", which reports every static QoS policy as JSON: its app name, traffic
 * type names, per-device install results, a status code, and counts of installed and failed
 * devices. The handler loads all policies and, when licensed, a map from app name to its finished
 * value, then builds one node per policy. A helper builds each device list and also bumps the
 * shared successCount and failureCount fields. So those fields must be zeroed before each policy
 * and read only after its device list is built. Any exception yields status 400 with a fixed JSON
 * error body.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosPolicyPerDpidDTO;
import com.hp.lyncqos.model.dto.StaticQosPolicyStatusDTO;
import com.hp.lyncqos.model.dto.StaticQosTrafficType;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("qosvisibility")
public class StaticQosVisibilityResource extends ControllerResource {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(StaticQosVisibilityResource.class);

	private final static String POLICIES = "policies";
	private final static String APP_NAME = "appname";
	private final static String TRAFFIC_TYPE = "traffictype";
	private final static String TNAME = "name";
	private final static String STATUS = "status";
	private final static String INSTALLED = "installed";
	private final static String FAILED = "failed";
	private final static String DEVICES = "device";
	private final static String DEVICE_NAME = "name";
	private final static String IP_ADDRESS = "ipaddr";
	private final static String DATAPATH_ID = "datapathid";
	private final static String POLICY_STATUS = "status";
	private final static String SUCCESS = "Success";
	
	private final static String GET_POLICIES_STATUS_EXCEPTION = "Error in getting policy status and details";
	/**
	 * Body sent with status 400 when any step of the handler throws.
	 */
	private final static String GET_POLICIES_STATUS_ERROR = "{ \"error\": \"Could not get Static Qos Policies for application.\"}";
	
	/**
	 * Per-policy tallies of devices whose status is exactly "Success" versus any other status.
	 * getDeviceInfoForPolicy writes them and the handler reads them right after.
	 */
	private int successCount = 0;
	private int failureCount = 0;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStaticQosPoliciesStatusInfo() throws Exception {
		LOGGER.info("REST API: Get Static Policies");
		try {
			StaticQosService service = get(StaticQosService.class);
			VegaLicensingService licService = get(VegaLicensingService.class);
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode root = mapper.createObjectNode();
			ArrayNode policyNodes = mapper.createArrayNode();
			Map<String, Integer> policyStatus = new HashMap<String, Integer>();
			List<StaticQosPolicy> staticQosPolicyList = service.getAllStaticQosPolicy();
			if (staticQosPolicyList == null) {
				// With no policy list the reply is 200 with an empty body rather than an empty
				// "policies" array.
				return ok().build();
			}
			boolean isLicensed = licService.isLicensed();
			int status = -1;
			if(isLicensed) {
				List<StaticQosPolicyStatusDTO> appList = service.getAllStaticQosPolicyStatus();
				for(StaticQosPolicyStatusDTO dto : appList){
					// Keyed by app name, so if two status rows share an app name the later row's
					// finished value wins.
					policyStatus.put(dto.getAppName(), dto.getFinished());
				}
			}
			
			for (StaticQosPolicy policy : staticQosPolicyList) {
				// Reset here because the counters are instance fields that still hold the previous
				// policy's totals.
				successCount = 0;
				failureCount = 0;

				ObjectNode policyNode = mapper.createObjectNode();
				policyNode.put(APP_NAME, policy.getAppName());
				policyNode.put(TRAFFIC_TYPE, getTrafficTypeInfoForPolicy(mapper, policy.getTrafficTypes()));
				// This call fills successCount and failureCount for this policy as a side effect,
				// so the INSTALLED and FAILED puts below must stay after it.
				policyNode.put(DEVICES, getDeviceInfoForPolicy(mapper, service.getStaticQosPolicyStatusPerDpid(policy.getAppName())));
				
				// Without a license every policy is reported with status 2
				if(!isLicensed) {
					status = 2;
				}
				else {
					Integer appStatus = policyStatus.get(policy.getAppName());
					// A licensed policy with no matching status row is reported as -1; otherwise
					// its finished value is sent as is.
					status = (appStatus != null) ? appStatus : -1;
				}
				policyNode.put(STATUS, status);
				
				policyNode.put(INSTALLED, successCount);
				policyNode.put(FAILED, failureCount);
				
				policyNodes.add(policyNode);
			}
			root.put(POLICIES, policyNodes);
			return ok(root.toString()).build();
		} catch (Exception ex) {
			LOGGER.error(GET_POLICIES_STATUS_EXCEPTION, ex);
			return ok(GET_POLICIES_STATUS_ERROR).status(400).build();
		}
	}
	
	private ArrayNode getTrafficTypeInfoForPolicy(ObjectMapper mapper, List<StaticQosTrafficType> trafficTypes) {
		ArrayNode trafficNodes = mapper.createArrayNode();
		for (StaticQosTrafficType trafficType : trafficTypes) {
			ObjectNode trafficNode = mapper.createObjectNode();
			trafficNode.put(TNAME, trafficType.getName());
			trafficNodes.add(trafficNode);
		}
		return trafficNodes;
	}
	
	private ArrayNode getDeviceInfoForPolicy(ObjectMapper mapper, List<StaticQosPolicyPerDpidDTO> perDpidDtoList) {
		ArrayNode devices = mapper.createArrayNode();
		for (StaticQosPolicyPerDpidDTO dto : perDpidDtoList) {
			ObjectNode device = mapper.createObjectNode();
			device.put(DEVICE_NAME,	dto.getDeviceName());
			device.put(IP_ADDRESS,   dto.getIpAddress());
			device.put(DATAPATH_ID, dto.getDpid());
			device.put(POLICY_STATUS, dto.getStatus());
			// Case-sensitive match: "success" or any other text counts as failed, so device
			// statuses Success, Success, Pending give installed 2 and failed 1.
			if(dto.getStatus().equals(SUCCESS))
				successCount++;
			else
				failureCount++;
			devices.add(device);
		}
		return devices;
	}
}
