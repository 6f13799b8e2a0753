package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles REST requests for {@link DscpDTO}.
 */
@Path("dscp")
public class DscpResource extends ControllerResource {

    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DscpResource.class);

    /** The Constant ID. */
    private static final String ID = "id";

    /** The dscp config. */
    private static final String DSCP_CONFIG = "dscpconfig";

    /** The dscp control. */
    private static final String DSCP_CONTROL = "dscpcontrol";

    /** The dscp voice. */
    private static final String DSCP_VOICE = "dscpvoice";

    /** The dscp video. */
    private static final String DSCP_VIDEO = "dscpvideo";

    /** The dscp appshare. */
    private static final String DSCP_APPSHARE = "dscpappshare";

    /** The dscp be. */
    private static final String DSCP_BE = "dscpbe";

    /** The l2 priority for control. */
    private static final String DSCP_CONTROL_pri = "controlpri";

    /** The l2 priority for voice. */
    private static final String DSCP_VOICE_pri = "voicepri";

    /** The l2 priority for video. */
    private static final String DSCP_VIDEO_pri = "videopri";

    /** The l2 priority for appshare. */
    private static final String DSCP_APPSHARE_pri = "apppri";

    /** The l2 priority for be. */
    private static final String DSCP_BE_pri = "bepri";

    /** The Best effort off. */
    private static final String BE_OFF = "Off";

    /** The Dscp event log ok template. */
    private static final String DSCP_EVENT_LOG_OK_TEMPLATE = "Changed Global QoS Setting(DSCP/L2 Priority) from "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%d/%d] to "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%d/%d]. %s";

    /** The Dscp event log fail template. */
    private static final String DSCP_EVENT_LOG_FAIL_TEMPLATE = "Changed DSCP Setting to [Control:%d, Voice:%d, "
            + "Video:%d, App Share:%d, Best Effort:%d]. %s";

    /** The Dscp event log ok template src BE Off. */
    private static final String DSCP_EVENT_LOG_OK_TEMPLATE_SRC_BE_OFF = "Changed Global QoS Setting(DSCP/L2 Priority) from "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%s] to "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%d/%d]. %s";

    /** The Dscp event log fail template BE off. */
    private static final String DSCP_EVENT_LOG_FAIL_TEMPLATE_BE_OFF = "Changed DSCP Setting to [Control:%d, Voice:%d, "
            + "Video:%d, App Share:%d, Best Effort:%s]. %s";

    /** The Dscp event log ok template dst BE off. */
    private static final String DSCP_EVENT_LOG_OK_TEMPLATE_DST_BE_OFF = "Changed Global QoS Setting(DSCP/L2 Priority) from "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%d/%d] to "
            + "[Control:%d/%d, Voice:%d/%d, Video:%d/%d, App Share:%d/%d, Best Effort:%s]. %s";

    /** The Operation success message. */
    private static final String OPER_OK_MSG = "Operation succeeded.";

    /** The Operation fail message. */
    private static final String OPER_FAIL_MSG = "Operation failed.";

    /** The Operation Best Effort off message. */
    private static final String OPER_BE_OFF = "BE is turned Off.";

    /** The Operation Best Effort on message. */
    private static final String OPER_BE_ON = "BE is turned On.";

    /**
     * The returned JSON looks like:
     * <code> 
     * {
     *  "dscpconfig": {
     *    "id": "dscpvalues",
     *    "dscpcontrol": 46,
     *    "dscpvoice": 46,
     *    "dscpvideo": 34,
     *    "dscpappshare": 18,
     *    "dscpbe": 0,
     *    "controlpri": 6,
     *    "voicepri": 5,
     *    "videopri": 4,
     *    "apppri": 3,
     *    "bepri": 0
     *   }
     * }
     * </code> <br>
     * <i>NOTE: The JSON is manually formatted here to indicated the nesting only. The JSON resource is a minified
     * string (without extra spaces or line breaks).</i>
     * 
     * @return the DSCP values.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDscp() {
        LOGGER.info("REST API: Get DSCP");
        QosService qosService = get(QosService.class);

        // populate with default DSCP values
        Integer controlDefault = DefaultDSCP.OC;
        Integer voiceDefault = DefaultDSCP.AUDIO;
        Integer videoDefault = DefaultDSCP.VIDEO;
        Integer appShareDefault = DefaultDSCP.APPLICATION_SHARING;
        Integer beDefault = DefaultDSCP.BEST_EFFORT;

        // populate with default L2 Priority values
        Integer controlPriDefault = DefaultVlanPcp.CONTROL;
        Integer voicePriDefault = DefaultVlanPcp.AUDIO;
        Integer videoPriDefault = DefaultVlanPcp.VIDEO;
        Integer appPriDefault = DefaultVlanPcp.APPLICATION_SHARING;
        Integer bePriDefault = DefaultVlanPcp.BEST_EFFORT;


        // Any media type missing from the stored list, a null list, or an exception from the
        // service leaves the built-in defaults in place. The exception is only logged as a
        // warning, so this GET always answers 200 with all ten values.
        try {
            List<DscpDTO> list = qosService.getAllDSCP();

            if (null != list) {
                // If the list holds more than one entry for a media type, the last one wins. Types
                // other than the five handled here are ignored.
                for (int i = 0; i < list.size(); i++) {
                    DscpDTO dscp = list.get(i);
                    SessionMediaType type = dscp.getMediaType();

                    // find the DSCP value for a particular media type
                    if (type == SessionMediaType.CONTROL) {
                        controlDefault = dscp.getDscpValue();
                        controlPriDefault = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.AUDIO) {
                        voiceDefault = dscp.getDscpValue();
                        voicePriDefault = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.VIDEO) {
                        videoDefault = dscp.getDscpValue();
                        videoPriDefault = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.APPLICATION_SHARING) {
                        appShareDefault = dscp.getDscpValue();
                        appPriDefault = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.BEST_EFFORT) {
                        beDefault = dscp.getDscpValue();
                        bePriDefault = dscp.getVlanPcp();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.warn(ex.getMessage());
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, "dscpvalues");
        node.put(DSCP_CONTROL, controlDefault);
        node.put(DSCP_VOICE, voiceDefault);
        node.put(DSCP_VIDEO, videoDefault);
        node.put(DSCP_APPSHARE, appShareDefault);
        node.put(DSCP_BE, beDefault);
        node.put(DSCP_CONTROL_pri, controlPriDefault);
        node.put(DSCP_VOICE_pri, voicePriDefault);
        node.put(DSCP_VIDEO_pri, videoPriDefault);
        node.put(DSCP_APPSHARE_pri, appPriDefault);
        node.put(DSCP_BE_pri, bePriDefault);
        root.put(DSCP_CONFIG, node);
        return ok(root.toString()).build();
    }

    /**
     * Set DSCP values.<br>
     * The expected input is like: <br>
     * <code> 
     * {
     *  "dscpconfig": {
     *    "id": "dscpvalues",
     *    "dscpcontrol": 46,
     *    "dscpvoice": 46,
     *    "dscpvideo": 34,
     *    "dscpappshare": 18,
     *    "dscpbe": 0,
     *    "controlpri": 6,
     *    "voicepri": 5,
     *    "videopri": 4,
     *    "apppri": 3,
     *    "bepri": 0
     *   }
     * }
     * </code> <br>
     * <i>NOTE: The JSON is manually formatted here to indicated the nesting only.</i>
     * 
     * @param request the JSON document.
     * @return The error message or empty string.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDscp(String request) {
        LOGGER.info("REST API: Set DSCP");
        QosService lyncService = get(QosService.class);

        // extract the parameters from the json object
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = parse(mapper, request, DSCP_CONFIG);
        // An empty parse result is answered with 200 and no body, and no stored value is changed.
        if (root.size() == 0) {
            return ok().build();
        }

        JsonNode list = root.get(DSCP_CONFIG);

        DscpDTO con = null;
        DscpDTO voice = null;
        DscpDTO video = null;
        DscpDTO app = null;
        DscpDTO be = null;
        // Only the first element under dscpconfig is read, and any further elements are ignored.
        JsonNode node = list == null ? null : list.get(0);

        // do validation on the json object
        String err = validateJson(node);
        // Validation failures come back as a JSON error body with status 400, before any stored
        // value is touched. Once validateJson returns null, the parses below cannot throw.
        if (err != null) {
            return ok(err).status(400).build();
        }

        // Retrieve values from json object
        int conVal = Integer.parseInt(node.get(DSCP_CONTROL).toString());
        int voiceVal = Integer.parseInt(node.get(DSCP_VOICE).toString());
        int videoVal = Integer.parseInt(node.get(DSCP_VIDEO).toString());
        int appVal = Integer.parseInt(node.get(DSCP_APPSHARE).toString());
        int beVal = Integer.parseInt(node.get(DSCP_BE).toString());
        int conPriVal = Integer.parseInt(node.get(DSCP_CONTROL_pri).toString());
        int voicePriVal = Integer.parseInt(node.get(DSCP_VOICE_pri).toString());
        int videoPriVal = Integer.parseInt(node.get(DSCP_VIDEO_pri).toString());
        int appPriVal = Integer.parseInt(node.get(DSCP_APPSHARE_pri).toString());
        int bePriVal = Integer.parseInt(node.get(DSCP_BE_pri).toString());
        LOGGER.info("conVal {} conPriVal {}", conVal, conPriVal);
        LOGGER.info("voiceVal {} voicePriVal {}", voiceVal, voicePriVal);
        LOGGER.info("videoVal {} videoPriVal {}", videoVal, videoPriVal);
        LOGGER.info("appVal {} appPriVal {}", appVal, appPriVal);
        LOGGER.info("beVal {} bePriVal {}", beVal, bePriVal);
        try {

            // -1 marks a media type with no stored entry, and it appears as -1 in the "from" part
            // of the event log.
            int oldConVal = -1;
            int oldVoiceVal = -1;
            int oldVideoVal = -1;
            int oldAppVal = -1;
            int oldBeVal = -1;

            int oldConPriVal = -1;
            int oldVoicePriVal = -1;
            int oldVideoPriVal = -1;
            int oldAppPriVal = -1;
            int oldBePriVal = -1;

            // Old values are read before any update so the event log can show the previous and new
            // settings side by side.
            List<DscpDTO> oldlist = lyncService.getAllDSCP();

            if (null != oldlist) {
                for (int i = 0; i < oldlist.size(); i++) {
                    DscpDTO dscp = oldlist.get(i);
                    SessionMediaType type = dscp.getMediaType();

                    // find the old DSCP values and Priority values for a particular media type
                    if (type == SessionMediaType.CONTROL) {
                        oldConVal = dscp.getDscpValue();
                        oldConPriVal = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.AUDIO) {
                        oldVoiceVal = dscp.getDscpValue();
                        oldVoicePriVal = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.VIDEO) {
                        oldVideoVal = dscp.getDscpValue();
                        oldVideoPriVal = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.APPLICATION_SHARING) {
                        oldAppVal = dscp.getDscpValue();
                        oldAppPriVal = dscp.getVlanPcp();
                    } else if (type == SessionMediaType.BEST_EFFORT) {
                        oldBeVal = dscp.getDscpValue();
                        oldBePriVal = dscp.getVlanPcp();
                    }
                }
            }

            // set the Json object values to Dscp objects and update the configuration
            con = new DscpDTO(SessionMediaType.CONTROL, conVal, conPriVal);
            // Each media type is written by its own call, in the order control, voice, video, app
            // share, best effort. If a later call throws, the earlier ones stay applied, and the
            // failure event lists all requested values.
            lyncService.updateDSCPConfiguration(con);

            voice = new DscpDTO(SessionMediaType.AUDIO, voiceVal, voicePriVal);
            lyncService.updateDSCPConfiguration(voice);

            video = new DscpDTO(SessionMediaType.VIDEO, videoVal, videoPriVal);
            lyncService.updateDSCPConfiguration(video);

            app = new DscpDTO(SessionMediaType.APPLICATION_SHARING, appVal, appPriVal);
            lyncService.updateDSCPConfiguration(app);

            be = new DscpDTO(SessionMediaType.BEST_EFFORT, beVal, bePriVal);
            lyncService.updateDSCPConfiguration(be);

            // A best-effort DSCP of 64 marks best effort as off. It passes validateJson, since 64
            // is inside the checked bounds, and is logged as "Off" rather than as a number. The
            // BE-on message is logged for every other value, even when best effort was already on.
            if (beVal == 64) { // BE is turned off.
                EventLogUtils.logInfoEvent(String.format(OPER_BE_OFF), EventLogArea.CONFIGURATION);
                EventLogUtils.logInfoEvent(String.format(DSCP_EVENT_LOG_OK_TEMPLATE_DST_BE_OFF, oldConVal, oldConPriVal,
                        oldVoiceVal, oldVoicePriVal, oldVideoVal, oldVideoPriVal, oldAppVal, oldAppPriVal, oldBeVal,
                        oldBePriVal, conVal, conPriVal, voiceVal, voicePriVal, videoVal, videoPriVal, appVal,
                        appPriVal, BE_OFF, OPER_OK_MSG), EventLogArea.CONFIGURATION);

            } else {    // BE is turned on.
                EventLogUtils.logInfoEvent(String.format(OPER_BE_ON), EventLogArea.CONFIGURATION);
                EventLogUtils.logInfoEvent(String.format(DSCP_EVENT_LOG_OK_TEMPLATE, oldConVal, oldConPriVal,
                        oldVoiceVal, oldVoicePriVal, oldVideoVal, oldVideoPriVal, oldAppVal, oldAppPriVal, oldBeVal,
                        oldBePriVal, conVal, conPriVal, voiceVal, voicePriVal, videoVal, videoPriVal, appVal,
                        appPriVal, beVal, bePriVal, OPER_OK_MSG), EventLogArea.CONFIGURATION);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions propagate unchanged and write no failure event. Only checked
            // exceptions from the service produce the error event and the 500 response.
            throw e;
        } catch (Exception ex) {
            // The failure templates carry the requested DSCP values only, not the L2 priorities.
            if (beVal == 64) {
                EventLogUtils.logErrorEvent(String.format(DSCP_EVENT_LOG_FAIL_TEMPLATE_BE_OFF, conVal, voiceVal,
                        videoVal, appVal, BE_OFF, OPER_FAIL_MSG), EventLogArea.CONFIGURATION);
            } else {
                EventLogUtils.logErrorEvent(String.format(DSCP_EVENT_LOG_FAIL_TEMPLATE, conVal, voiceVal, videoVal,
                        appVal, beVal, OPER_FAIL_MSG), EventLogArea.CONFIGURATION);
            }
            LOGGER.error("Set DSCP exception: {}", ex.getMessage());
            return ok("{ \"error\":\"Error while updating DSCP value.\"}").status(500).build();
        }
        return ok().build();
    }

    /**
     * Checks if the Json object has correct values for DSCP and Priorties or not.
     * 
     * @param node Json object
     * @return the error message or null;
     */
    private String validateJson(JsonNode node) {
        String err = "";
        int[] dscps = new int[5];
        int[] priorities = new int[5];
        // Values must be JSON integers. toString of a number node 46 gives "46", which parses to
        // 46, but a text node keeps its quotes, so "\"46\"" fails parseInt and yields the
        // non-integer message. Fractions such as 4.5 fail the same way.
        try {
            dscps[0] = Integer.parseInt(node.get(DSCP_CONTROL).toString());
            dscps[1] = Integer.parseInt(node.get(DSCP_VOICE).toString());
            dscps[2] = Integer.parseInt(node.get(DSCP_VIDEO).toString());
            dscps[3] = Integer.parseInt(node.get(DSCP_APPSHARE).toString());
            dscps[4] = Integer.parseInt(node.get(DSCP_BE).toString());
            priorities[0] = Integer.parseInt(node.get(DSCP_CONTROL_pri).toString());
            priorities[1] = Integer.parseInt(node.get(DSCP_VOICE_pri).toString());
            priorities[2] = Integer.parseInt(node.get(DSCP_VIDEO_pri).toString());
            priorities[3] = Integer.parseInt(node.get(DSCP_APPSHARE_pri).toString());
            priorities[4] = Integer.parseInt(node.get(DSCP_BE_pri).toString());

        } catch (NumberFormatException | NullPointerException e) {
            err = "{\"Error\":\"All Fields have to be non null and Integers\"}";
            return err;
        }

        // Fields are checked media type by media type, DSCP before priority, and the first
        // out-of-range field decides the message.
        for (int i = 0; i < 5; i++) {
            if (dscps[i] < 0 || dscps[i] > 64) {
                err = "{\"Error\":\"DSCP values not in Range [0-63]\"}";
                return err;
            }

            // The L2 priority is the 3-bit 802.1p PCP field, hence 0-7.
            if (priorities[i] < 0 || priorities[i] > 7) {
                err = "{\"Error\":\"L2 Priority values not in Range [0-7]\"}";
                return err;
            }
        }

        return null;
    }
}
