/*
 * Turns XML diagnostics message strings into lists of session message DTOs, one DTO per media type
 * found in the message. parseSession loads the text into a DOM with DOCTYPE declarations
 * disallowed and reads the anonymize flag from the bound settings service. It then classifies the
 * message by probing for start, end, quality-update and update tags in that order, and hands it to
 * the matching per-media loop. Each loop gathers the distinct Type attributes of the main tags and
 * calls a per-media parser that builds an id of CallId, an underscore and the media. End DTOs are
 * produced only for ids the bound session service already knows, and both services arrive through
 * dynamic OSGi references held in volatile fields.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.ParserService;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.EndSessionMessageDTO;
import com.hp.lyncqos.model.dto.QualityUpdateMessageDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SessionMessageDTO;
import com.hp.lyncqos.model.dto.SessionMessageType;
import com.hp.lyncqos.model.dto.SettingsDTO;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;
import com.hp.lyncqos.model.dto.VPNType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This Service is responsible for parsing Lync Session start and end XML
 * messages and return the processed data in a datatype form to the Optimizer.
 */

@Component
@Service
public class LyncMessageParser implements ParserService {
	/**
	 * Prefix stripped from the From and To URIs
	 */
	public static final String URI_PREFIX = "sip:";
	/**
	 * Supported API Version
	 */
	public static final String API_VERSION_10 = "1.0";
	/**
	 * Version attribute values for the later formats. Any of the three selects
	 * START_VERSION20_21_22_TAG as the start tag. API_VERSION_21 alone also enables the extra MOS
	 * fields in quality updates and the per-tag media lookup for end messages.
	 */
	public static final String API_VERSION_20 = "A";
	public static final String API_VERSION_21 = "C";
	public static final String API_VERSION_22 = "D";

	/**
	 * Session XML Element and Attribute Names
	 */
	public static final String START_VERSION10_TAG = "StartOrUpdate";
	/**
	 * Only the start tag name depends on the version. The quality-update, update and end tag names
	 * are used as they are for every version.
	 */
	public static final String START_VERSION20_21_22_TAG = "Start";
	public static final String END_TAG = "Ended";
	public static final String QUALITY_UPDATE_TAG = "QualityUpdate";
	public static final String SESSION_UPDATE_TAG = "Update";
	public static final String MESSAGE_ROOT_TAG = "LyncDiagnostics";
	public static final String VERSION_ATTRIBUTE = "Version";
	/**
	 * Joins CallId and media type into a per-media session id, e.g. CallId abc with media audio
	 * gives abc_audio.
	 */
	public static final String SUFFIX_CONNECT = "_";
	/**
	 * Compared ignoring case. For this media the protocol is set to TCP_PROTOCOL_STRING instead of
	 * being read from the XML.
	 */
	public static final String MEDIATYPE_APPSHARE = "applicationsharing";
	public static final String TCP_PROTOCOL_STRING = "TCP-PASS";
	/**
	 * A Connection value equal to this in any case maps to ConnectionType.ETHERNET. Any other
	 * value goes through ConnectionType.valueOf.
	 */
	private static final String WIRED_CONNECTION = "wired";

	/**
	 * Get Logger for current parser
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LyncMessageParser.class);

	/**
	 * Instance of the Settings Service for getting the settings
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	volatile SettingsService settingsService;
	/**
	 * Instance of the Lync Session Service for looking up sessions
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile LyncSessionService sessionService;

	/**
	 * Load the XML Document from the received Message String
	 *
	 * @param session
	 * @return org.w3c.dom.Document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private Document loadDocument(String session)
			throws ParserConfigurationException, SAXException, IOException, UnsupportedEncodingException {
		// Each call builds a new factory and builder, so no parser state is shared between
		// messages.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// External general entities are not loaded, and any DOCTYPE declaration makes parse fail
		// with a SAXException, so a message cannot pull in outside content.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		// The string is encoded to UTF-8 bytes before parsing, so the parser decodes bytes rather
		// than reading the Java characters directly.
		return dBuilder.parse(new InputSource(new ByteArrayInputStream(session.getBytes("utf-8"))));
	}

	/**
	 * Helper Method to get the Content of the first Child for an Element
	 *
	 * @param tag
	 * @param element
	 * @return String
	 */
	private String getFirstContent(String tag, Element element) {
		LOGGER.debug("getFirstContent:" + tag + ":" + element);
		// A null tag, a null element or no match gives null. The match is the first descendant at
		// any depth in document order, not only a direct child.
		if ((tag != null) && (element != null) && (element.getElementsByTagName(tag).getLength() > 0)) {
			// getTextContent joins the text of all descendants of the match, so an element with
			// nested children yields their combined text.
			return element.getElementsByTagName(tag).item(0).getTextContent();
		} else {
			return null;
		}
	}

	/**
	 * Helper Method to return multiple media types
	 *
	 * @param xml
	 * @param messageType
	 * @return Set<String>
	 */
	private Set<String> getMediaType(Document xml, SessionMessageType messageType) {
		// LinkedHashSet drops duplicate Type values and keeps first-seen document order, so each
		// media gets one DTO. A tag without a Type attribute contributes the empty string.
		Set<String> mediaTypes = new LinkedHashSet<>();

		// With an unrecognised version and START_SESSION, the tag name is empty, no element
		// matches, and the set comes back empty.
		NodeList startTags = xml.getElementsByTagName(getMainTagName(getApiVersion(xml), messageType));

		for (int i = 0; i < startTags.getLength(); i++) {
			Element node = (Element) startTags.item(i);
			mediaTypes.add(node.getAttribute("Type"));
		}
		return mediaTypes;
	}

	/**
	 * Parse a Start Message and return the Message as StartSessionDTO
	 *
	 * @param xml
	 * @param anonymizeData
	 * @return StartSessionMessageDTO
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private StartSessionMessageDTO parseStartSession(Document xml, boolean anonymizeData, String media)
			throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {

		// Create new Session Start DTO
		StartSessionMessageDTO startMessage = new StartSessionMessageDTO();

		// The first ConnectionInfo anywhere in the document supplies the call id and timestamp
		// shared by every media. If CallId is absent, string concatenation makes the id start with
		// the text null.
		Element connectionInfo = (Element) xml.getElementsByTagName("ConnectionInfo").item(0);
		String originalId = getFirstContent("CallId", connectionInfo);
		String suffixID = originalId + SUFFIX_CONNECT + media;
		startMessage.setId(suffixID);
		startMessage.setTimestamp(getFirstContent("TimeStamp", connectionInfo));
		// Picks the first main tag whose Type equals media exactly, case included. Because media
		// was collected from these same attributes, a match is expected.
		NodeList startTags = xml
				.getElementsByTagName(getMainTagName(getApiVersion(xml), SessionMessageType.START_SESSION));
		Element startTag = null;
		for (int i = 0; i < startTags.getLength(); i++) {
			Element node = (Element) startTags.item(i);
			if (media.equals(node.getAttribute("Type"))) {
				startTag = node;
				break;
			}
		}
		// Type is set even when no tag matched. The DTO then carries only id, timestamp, type and
		// the zero bandwidth bounds set below.
		startMessage.setType(media);
		if (null != startTag) {
			// From and To are searched at any depth under the start tag, and the first of each is
			// used.
			Element from = (Element) startTag.getElementsByTagName("From").item(0);
			// With anonymization on, only the URIs are blanked. IP and port are still copied.
			if (!anonymizeData) {
				// replaceFirst takes a regular expression, and the prefix has no special
				// characters. It removes the first occurrence of sip: wherever it appears, e.g.
				// sip:user@host becomes user@host.
				startMessage.setFromURI(getFirstContent("URI", from).replaceFirst(URI_PREFIX, ""));
			} else {
				startMessage.setFromURI("");
			}
			startMessage.setFromIP(getFirstContent("IP", from));
			// Port text must parse as an int. A missing or non-numeric port throws
			// NumberFormatException, which propagates out of parseSession.
			startMessage.setFromPort(Integer.parseInt(getFirstContent("Port", from)));
			Element to = (Element) startTag.getElementsByTagName("To").item(0);
			// If anonymize data option is true clear the TO and FROM URI
			if (!anonymizeData) {
				startMessage.setToURI(getFirstContent("URI", to).replaceFirst(URI_PREFIX, ""));
			} else {
				startMessage.setToURI("");
			}
			startMessage.setToIP(getFirstContent("IP", to));
			startMessage.setToPort(Integer.parseInt(getFirstContent("Port", to)));
			Element properties = (Element) startTag.getElementsByTagName("Properties").item(0);
			if (media.equalsIgnoreCase(MEDIATYPE_APPSHARE))
				startMessage.setProtocol(TCP_PROTOCOL_STRING);
			else
				startMessage.setProtocol(getFirstContent("Protocol", properties));
			// Example: Average 2500.5 gives 2500.5. A Bandwidth element without Average gives
			// null, so 0 is kept without logging. With no Bandwidth element, bw stays empty,
			// parseDouble rejects it, the error is logged and 0 is kept.
			Element bandWidthTag = (Element) properties.getElementsByTagName("Bandwidth").item(0);
			String bw = "";
			if (bandWidthTag != null) {
				bw = getFirstContent("Average", bandWidthTag);
				LOGGER.debug("Parser Bandwidth ::::: " + bw);
			}
			double bandWidth = 0;
			try {
				if (null != bw) {
					bandWidth = Double.parseDouble(bw);
				}
			} catch (NumberFormatException ne) {
				LOGGER.error("Bad number format in parsing Bandwidth {} in startxml", bw);
			}
			startMessage.setSessionBandwidth(bandWidth);
		}
		// Lower and higher bandwidth bounds are 0 on every start DTO, whether or not a tag
		// matched.
		startMessage.setLowerBandwidth(0);
		startMessage.setHigherBandwidth(0);
		return startMessage;
	}

	/**
	 * Builds the quality DTO for one media from the first QualityUpdate tag whose Type equals
	 * media. Fields whose elements are missing keep their DTO defaults unless a fallback is set
	 * below.
	 */
	private QualityUpdateMessageDTO parseQualityUpdate(Document xml, String media) {
		// Read once here for the API_VERSION_21 check that gates the extra MOS fields.
		String version = getApiVersion(xml);
		// Create new QualityUpdateMessageDTO
		QualityUpdateMessageDTO qualityUpdateMessage = new QualityUpdateMessageDTO();

		// Set the QualityUpdateMessageDTO required data by getting the
		// corresponding XML elements
		Element connectionInfo = (Element) xml.getElementsByTagName("ConnectionInfo").item(0);
		String originalId = getFirstContent("CallId", connectionInfo);
		String suffixID = originalId + SUFFIX_CONNECT + media;
		qualityUpdateMessage.setId(suffixID);
		qualityUpdateMessage.setTimestamp(getFirstContent("TimeStamp", connectionInfo));
		// StartTime and EndTime are copied as raw text from ConnectionInfo and are null when
		// absent.
		qualityUpdateMessage.setStartTimeStamp(getFirstContent("StartTime", connectionInfo));
		qualityUpdateMessage.setEndTimeStamp(getFirstContent("EndTime", connectionInfo));

		NodeList qualityTags = xml
				.getElementsByTagName(getMainTagName(getApiVersion(xml), SessionMessageType.QUALITY_UPDATE));
		Element qualityTag = null;

		for (int i = 0; i < qualityTags.getLength(); i++) {
			Element node = (Element) qualityTags.item(i);
			if (media.equals(node.getAttribute("Type"))) {
				qualityTag = node;
				break;
			}
		}

		// Without a matching tag, only the id and time fields are filled.
		if (null == qualityTag) {
			return qualityUpdateMessage;
		}

		// -1 marks bandwidth as unknown. It is kept when no value parses.
		long bandwidth = -1;

		// Every property lookup below searches this first Properties element at any depth. If it
		// is absent, getFirstContent returns null for each lookup.
		Element properties = (Element) qualityTag.getElementsByTagName("Properties").item(0);

		// Device and driver names are read only for audio, compared ignoring case. Missing ones
		// are logged and left unset.
		if (media.equalsIgnoreCase("audio")) {
			// get Caller Device element
			// get Caller Driver element
			// get Callee Device element
			// get Callee Driver element
			String callerDevice;
			if ((callerDevice = getFirstContent("CaptureDevice", properties)) != null) {
				qualityUpdateMessage.setCallerDevice(callerDevice);
			} else {
				LOGGER.error("Missing value for Caller Device");
			}
			String callerDriver;
			if ((callerDriver = getFirstContent("CaptureDeviceDriver", properties)) != null) {
				qualityUpdateMessage.setCallerDriver(callerDriver);
			} else {
				LOGGER.error("Missing value for Caller Driver");
			}
			String calleeDevice;
			if ((calleeDevice = getFirstContent("RenderDevice", properties)) != null) {
				qualityUpdateMessage.setCalleeDevice(calleeDevice);
			} else {
				LOGGER.error("Missing value for Callee Device");
			}
			String calleeDriver;
			if ((calleeDriver = getFirstContent("RenderDeviceDriver", properties)) != null) {
				qualityUpdateMessage.setCalleeDriver(calleeDriver);
			} else {
				LOGGER.error("Missing value for Callee Driver");
			}
		}
		/** Get bandwidth for All types of media */
		if (media.equalsIgnoreCase("applicationsharing")) {
			// check for appshare
			for (int i = 0; i < qualityTags.getLength(); i++) {
				// For application sharing, every QualityUpdate tag of that type is read and the
				// last one wins. Its value comes from AppliedBandwidthLimit inside that tag's own
				// Properties.
				Element node = (Element) qualityTags.item(i);
				if (node.getAttribute("Type").equalsIgnoreCase("applicationsharing")) {
					bandwidth = getBandwidthAppShare(node);
				}
			}
		} else {
			// Other media take Codec/Bandwidth under Properties as a whole number.
			bandwidth = getBandwidthAudioVideo(properties);
		}
		// Set the bandwidth
		qualityUpdateMessage.setSessionBandwidth(bandwidth);

		// get Jitter from the properties
		// set the jitter
		String jitter;
		// Jitter must be a whole number. Both a missing value and bad text set
		// QualityUpdateMessageDTO.NO_JITTER, so the jitter field is set on every path past this
		// point.
		if ((jitter = getFirstContent("JitterInterArrivalMax", properties)) != null) {
			try {
				qualityUpdateMessage.setJitter(Long.parseLong(jitter));
			} catch (Exception e) {
				LOGGER.error("Wrong number format for Jitter " + jitter);
				qualityUpdateMessage.setJitter(QualityUpdateMessageDTO.NO_JITTER);
			}
		} else {
			LOGGER.error("Missing value for Jitter");
			qualityUpdateMessage.setJitter(QualityUpdateMessageDTO.NO_JITTER);
		}

		// get StreamQuality from the properties
		// set the StreamQuality
		String streamquality;
		// A blank StreamQuality and a missing element both become Good, so the field is always set
		// once this point is reached.
		if ((streamquality = getFirstContent("StreamQuality", properties)) != null) {
			try {
				if (streamquality.trim().isEmpty()) {
					streamquality = "Good";
				}
				qualityUpdateMessage.setStreamquality(streamquality);
			} catch (Exception e) {
				LOGGER.error("Wrong number format for StreamQuality " + streamquality);
				qualityUpdateMessage.setStreamquality("Good");
			}
		} else {
			LOGGER.error("Missing value for Streamquality");
			qualityUpdateMessage.setStreamquality("Good");
		}

		// get Packet Utilization from the properties
		// set the Packet Utilization
		String pu;
		// Packet utilization is left unset when it is missing or not a whole number, and both
		// cases are logged.
		if ((pu = getFirstContent("PacketUtilization", properties)) != null) {
			try {
				qualityUpdateMessage.setPacketUtilization(Long.parseLong(pu));
			} catch (Exception e) {
				LOGGER.error("Wrong number format for Packet Utilization " + pu);
			}
		} else {
			LOGGER.error("Missing value for Packet Utilization");
		}

		String oMinMos;
		// MOS values are decimals parsed with Double.parseDouble. A missing element is skipped
		// silently, and bad text is logged and leaves the field unset.
		if ((oMinMos = getFirstContent("OverallMinNetworkMOS", properties)) != null) {
			try {
				qualityUpdateMessage.setOverallMinMOS(Double.parseDouble(oMinMos));
			} catch (Exception e) {
				LOGGER.error("Wrong number format for OverallMinNetworkMOS " + oMinMos);
			}
		}
		String oAvgMos;
		if ((oAvgMos = getFirstContent("OverallAvgNetworkMOS", properties)) != null) {
			try {
				qualityUpdateMessage.setOverallAvgMOS(Double.parseDouble(oAvgMos));
			} catch (Exception e) {
				LOGGER.error("Wrong number format for OverallAvgNetworkMOS " + oAvgMos);
			}
		}

		// Get the Data for V2.1
		if (version.equals(API_VERSION_21)) {
			// Conversational and listen MOS values are read only when Version equals
			// API_VERSION_21. Other versions leave them unset even when the elements are present.
			String convmos;
			if ((convmos = getFirstContent("ConversationalMOS", properties)) != null) {
				try {
					qualityUpdateMessage.setConversationalMOS(Double.parseDouble(convmos));
				} catch (Exception e) {
					LOGGER.error("Wrong number format for ConversationalMOS " + convmos);
				}
			}
			String smos;
			if ((smos = getFirstContent("SendListenMOS", properties)) != null) {
				try {
					qualityUpdateMessage.setSendListenMOS(Double.parseDouble(smos));
				} catch (Exception e) {
					LOGGER.error("Wrong number format for SendListenMOS " + smos);
				}
			}
			String rmos;
			if ((rmos = getFirstContent("RecvListenMOS", properties)) != null) {
				try {
					qualityUpdateMessage.setRecvListenMOS(Double.parseDouble(rmos));
				} catch (Exception e) {
					LOGGER.error("Number format for RecvListenMOS " + rmos);
				}
			}
			String rmosmin;
			if ((rmosmin = getFirstContent("RecvListenMOSMin", properties)) != null) {
				try {
					qualityUpdateMessage.setRecvListenMOSMin(Double.parseDouble(rmosmin));
				} catch (Exception e) {
					LOGGER.error("Wrong number format for RecvListenMOSMin " + rmosmin);
				}
			}
			String smosmin;
			if ((smosmin = getFirstContent("SendListenMOSMin", properties)) != null) {
				try {
					qualityUpdateMessage.setSendListenMOSMin(Double.parseDouble(smosmin));
				} catch (Exception e) {
					LOGGER.error("Wrong number format for SendListenMOSMin " + smosmin);
				}
			}

		}

		// From and To here come from the matched quality tag, and either may be null. In that case
		// getFirstContent returns null, so the IPs stay unset and the VPN and connection fields
		// fall back to UNKNOWN.
		Element from = (Element) qualityTag.getElementsByTagName("From").item(0);
		Element to = (Element) qualityTag.getElementsByTagName("To").item(0);

		String From_Ip;
		if ((From_Ip = getFirstContent("IP", from)) != null) {
			qualityUpdateMessage.setFromIp(From_Ip);
		}

		String To_Ip;
		if ((To_Ip = getFirstContent("IP", to)) != null) {
			qualityUpdateMessage.setToIp(To_Ip);
		}

		// Set the VPN type data to the dto
		String srcTypeStr;
		// Boolean.parseBoolean gives true only for the text true in any case. Any other text, such
		// as yes or 1, means NOT_ON_VPN, and only a missing element gives UNKNOWN.
		if ((srcTypeStr = getFirstContent("VPN", from)) != null) {
			qualityUpdateMessage.setSourceVPN(Boolean.parseBoolean(srcTypeStr) ? VPNType.ON_VPN : VPNType.NOT_ON_VPN);
		} else {
			qualityUpdateMessage.setSourceVPN(VPNType.UNKNOWN);
		}

		String dstTypeStr;
		if ((dstTypeStr = getFirstContent("VPN", to)) != null) {
			qualityUpdateMessage.setDestinationVPN(Boolean.parseBoolean(dstTypeStr) ? VPNType.ON_VPN : VPNType.NOT_ON_VPN);
		} else {
			qualityUpdateMessage.setDestinationVPN(VPNType.UNKNOWN);
		}

		// type is shared by both blocks. The destination block resets it to UNKNOWN before
		// parsing, so a source value cannot carry over.
		ConnectionType type = null;
		String srcConn = null;
		String dstConn = null;
		/** Set Source Connection */
		try {
			/** Extract connection type data from Quality Update message */
			srcConn = getFirstContent("Connection", from);
			// Example: wired gives ETHERNET. wifi is upper-cased to WIFI for
			// ConnectionType.valueOf: a constant with that name is used, and otherwise valueOf
			// throws IllegalArgumentException, which the catch below turns into UNKNOWN.
			if (null != srcConn) {
				if (srcConn.equalsIgnoreCase(WIRED_CONNECTION))
					type = ConnectionType.ETHERNET;
				else
					type = ConnectionType.valueOf(srcConn.toUpperCase());
				LOGGER.debug("Parsed Src Connection type [{}]", type);

			} else
				type = ConnectionType.UNKNOWN;

			qualityUpdateMessage.setSourceConnection(type);
		} catch (IllegalArgumentException e) {
			if (srcConn != null)
				LOGGER.error(srcConn + "is unsupported source connection type");
			qualityUpdateMessage.setSourceConnection(ConnectionType.UNKNOWN);
		}

		/** Set destination connection */
		try {
			// Same mapping as the source connection, applied to the To element.
			dstConn = getFirstContent("Connection", to);
			type = ConnectionType.UNKNOWN;

			if (null != dstConn) {
				if (dstConn.equalsIgnoreCase(WIRED_CONNECTION))
					type = ConnectionType.ETHERNET;
				else
					type = ConnectionType.valueOf(dstConn.toUpperCase());

			}
			LOGGER.debug("Parsed Dst Connection type [{}]", type);
			qualityUpdateMessage.setDestinationConnection(type);
		} catch (IllegalArgumentException e) {
			if (dstConn != null)
				LOGGER.error(dstConn + "is unsupported destination connection type");
			qualityUpdateMessage.setDestinationConnection(ConnectionType.UNKNOWN);
		}
		return qualityUpdateMessage;
	}

	/**
	 * Returns the first Codec's Bandwidth as a long. Properties, Codec or Bandwidth missing, or
	 * text that is not a whole number, gives -1, e.g. 64000 gives 64000 and 64.5 gives -1.
	 */
	private long getBandwidthAudioVideo(Element properties) {
		long bandwidth = -1;
		if (null != properties) {
			Element codec = (Element) properties.getElementsByTagName("Codec").item(0);
			if (null != codec) {
				String bw = getFirstContent("Bandwidth", codec);
				try {
					if (null != bw) {
						bandwidth = Long.parseLong(bw);
					}
				} catch (NumberFormatException e) {
					LOGGER.error("Wrong number format for Bandwidth {} Message {}", bw, e.getMessage());
				}
			}
		}
		return bandwidth;
	}

	/**
	 * Reads AppliedBandwidthLimit from the first Properties under the given tag.
	 * Long.parseLong(null) throws NumberFormatException, so a missing value also lands in the
	 * catch and yields -1.
	 */
	private long getBandwidthAppShare(Element appshareTag) {
		Element properties = (Element) appshareTag.getElementsByTagName("Properties").item(0);
		String bw = null;
		long bandwidth = -1;
		try {
			bw = getFirstContent("AppliedBandwidthLimit", properties);
			bandwidth = Long.parseLong(bw);
		} catch (NumberFormatException e) {
			LOGGER.error("Wrong number format for Bandwidth {} Message {}", bw, e.getMessage());
		}
		return bandwidth;

	}

	/**
	 * Parse an Update Message and return the Message as SessionMessageDTO
	 *
	 * @param xml
	 * @param anonymizeData
	 * @param media
	 * @return SessionMessageDTO
	 */
	private SessionMessageDTO parseUpdateSessionWithFromTo(Document xml, boolean anonymizeData, String media) {
		// Create new Session Start DTO
		StartSessionMessageDTO startMessage = new StartSessionMessageDTO();
		// Set the StartSessionMessageDTO required data by getting the
		// corresponding XML elements

		Element connectionInfo = (Element) xml.getElementsByTagName("ConnectionInfo").item(0);
		// Update messages reuse StartSessionMessageDTO with the same id scheme, so an update
		// carries the same id as the start DTO for that media.
		String originalId = getFirstContent("CallId", connectionInfo);
		String suffixID = originalId + SUFFIX_CONNECT + media;
		startMessage.setId(suffixID);
		startMessage.setTimestamp(getFirstContent("TimeStamp", connectionInfo));
		startMessage.setType(media);
		NodeList updateTags = xml.getElementsByTagName(getMainTagName(getApiVersion(xml), SessionMessageType.UPDATE));
		Element updateTag = null;
		for (int i = 0; i < updateTags.getLength(); i++) {
			Element node = (Element) updateTags.item(i);
			if (media.equals(node.getAttribute("Type"))) {
				updateTag = node;
				break;
			}
		}

		// Bandwidth bounds are zeroed before the early return, so they are set even when no update
		// tag matches. Session bandwidth is not set on this path.
		startMessage.setLowerBandwidth(0);
		startMessage.setHigherBandwidth(0);

		if (null == updateTag) {
			return startMessage;
		}

		Element from = (Element) updateTag.getElementsByTagName("From").item(0);

		// With anonymization on, the URI setters are skipped and the DTO keeps its default URI
		// values.
		if (!anonymizeData) {
			startMessage.setFromURI(getFirstContent("URI", from).replaceFirst(URI_PREFIX, ""));
		}

		startMessage.setFromIP(getFirstContent("IP", from));
		// As in the start parser, the port must parse as an int or a NumberFormatException
		// propagates.
		startMessage.setFromPort(Integer.parseInt(getFirstContent("Port", from)));
		Element to = (Element) updateTag.getElementsByTagName("To").item(0);

		if (!anonymizeData) {
			startMessage.setToURI(getFirstContent("URI", to).replaceFirst(URI_PREFIX, ""));
		}

		startMessage.setToIP(getFirstContent("IP", to));
		startMessage.setToPort(Integer.parseInt(getFirstContent("Port", to)));
		Element properties = (Element) updateTag.getElementsByTagName("Properties").item(0);

		// Same protocol rule as for start messages: application sharing gets TCP_PROTOCOL_STRING,
		// and other media read Protocol.
		if (media.equalsIgnoreCase(MEDIATYPE_APPSHARE))
			startMessage.setProtocol(TCP_PROTOCOL_STRING);
		else
			startMessage.setProtocol(getFirstContent("Protocol", properties));
		return startMessage;
	}

	/**
	 * Parse an Update Message and return the Message as SessionMessageDTO
	 *
	 * @param xml
	 * @param anonymizeData
	 * @param media
	 * @return SessionMessageDTO
	 */
	private SessionMessageDTO parseUpdateSessionWithEndPoint(Document xml, boolean anonymizeData, String media) {
		// Create new Session Start DTO
		StartSessionMessageDTO startMessage = new StartSessionMessageDTO();

		// Set the StartSessionMessageDTO required data by getting the
		// corresponding XML elements

		Element connectionInfo = (Element) xml.getElementsByTagName("ConnectionInfo").item(0);
		// Same id, timestamp and type setup as the From/To variant, but the bandwidth bounds are
		// not touched here.
		String originalId = getFirstContent("CallId", connectionInfo);
		String suffixID = originalId + SUFFIX_CONNECT + media;
		startMessage.setId(suffixID);
		startMessage.setTimestamp(getFirstContent("TimeStamp", connectionInfo));
		startMessage.setType(media);
		NodeList updateTags = xml.getElementsByTagName(getMainTagName(getApiVersion(xml), SessionMessageType.UPDATE));
		Element updateTag = null;
		for (int i = 0; i < updateTags.getLength(); i++) {
			Element node = (Element) updateTags.item(i);
			if (media.equals(node.getAttribute("Type"))) {
				updateTag = node;
				break;
			}
		}

		if (null == updateTag) {
			return startMessage;
		}

		// The first EndPoint anywhere under the update tag is taken as the source and the second
		// as the destination, so endpoint order in the XML decides direction.
		Element from = (Element) updateTag.getElementsByTagName("EndPoint").item(0);

		if (!anonymizeData) {
			startMessage.setFromURI(getFirstContent("URI", from).replaceFirst(URI_PREFIX, ""));
		}

		startMessage.setFromIP(getFirstContent("IP", from));
		startMessage.setFromPort(Integer.parseInt(getFirstContent("Port", from)));
		Element to = (Element) updateTag.getElementsByTagName("EndPoint").item(1);

		if (!anonymizeData) {
			startMessage.setToURI(getFirstContent("URI", to).replaceFirst(URI_PREFIX, ""));
		}

		startMessage.setToIP(getFirstContent("IP", to));
		startMessage.setToPort(Integer.parseInt(getFirstContent("Port", to)));

		// No protocol is set in this variant.
		return startMessage;
	}

	/**
	 * Helper method that will get the API Version of the session XML message.
	 * 
	 * @param xml
	 * @return
	 */
	private String getApiVersion(Document xml) {
		// Reads Version from the first MESSAGE_ROOT_TAG element at any depth. A missing element
		// gives an empty string, and so does a missing attribute, through DOM getAttribute.
		Element rootTag = (Element) xml.getElementsByTagName(MESSAGE_ROOT_TAG).item(0);

		if (rootTag != null) {
			return rootTag.getAttribute(VERSION_ATTRIBUTE);
		}

		return "";
	}

	/**
	 * Helper method that will return the correct Start/Update tag for versions
	 * 1.0 and 2.0/2.1/2.2
	 * 
	 * @param apiVersion
	 * @return
	 */
	private String getStartTagName(String apiVersion) {
		// Exact, case-sensitive match. Any other version, including the empty string, gives an
		// empty tag name that matches no element.
		if (apiVersion.equals(API_VERSION_10)) {
			return START_VERSION10_TAG;
		} else if (apiVersion.equals(API_VERSION_20) || apiVersion.equals(API_VERSION_21)
				|| apiVersion.equals(API_VERSION_22)) {
			return START_VERSION20_21_22_TAG;
		}

		return "";
	}

	/**
	 * Helper method to get the correct main XML message tag name for each
	 * API version.
	 * 
	 * @param apiVersion
	 * @param messageType
	 * @return
	 */
	private String getMainTagName(String apiVersion, SessionMessageType messageType) {
		// UNKNOWN falls to the default and gives an empty name, so lookups with it find nothing.
		switch (messageType) {
		case START_SESSION:
			return getStartTagName(apiVersion);
		case QUALITY_UPDATE:
			return QUALITY_UPDATE_TAG;
		case UPDATE:
			return SESSION_UPDATE_TAG;
		case END_SESSION:
			return END_TAG;
		default:
			return "";
		}
	}

	/**
	 * This method will identify the session message type based on the api
	 * version used. If the message cannot be identified
	 * SessionMessageType.UNKNOWN is returned.
	 * 
	 * @param xml
	 * @return
	 */
	private SessionMessageType getMessageType(Document xml) {
		// Probes in the fixed order start, end, quality update, update, and the first tag found
		// decides. A document with both a start tag and an Update tag counts as a start, and one
		// with an unrecognised version is never a start.
		String version = getApiVersion(xml);

		String startTag = getMainTagName(version, SessionMessageType.START_SESSION);
		Element startOrUpdate = (Element) xml.getElementsByTagName(startTag).item(0);

		if (startOrUpdate != null) {
			return SessionMessageType.START_SESSION;
		}

		String endTag = getMainTagName(version, SessionMessageType.END_SESSION);
		Element ended = (Element) xml.getElementsByTagName(endTag).item(0);

		if (ended != null) {
			return SessionMessageType.END_SESSION;
		}

		String qualityTag = getMainTagName(version, SessionMessageType.QUALITY_UPDATE);
		Element qualityUpdate = (Element) xml.getElementsByTagName(qualityTag).item(0);

		if (qualityUpdate != null) {
			return SessionMessageType.QUALITY_UPDATE;
		}

		String updateTag = getMainTagName(version, SessionMessageType.UPDATE);
		Element update = (Element) xml.getElementsByTagName(updateTag).item(0);

		if (update != null) {
			return SessionMessageType.UPDATE;
		}

		return SessionMessageType.UNKNOWN;
	}

	private List<SessionMessageDTO> parseMultipleMediaStartSession(Document xml, boolean anonymizeData)
			throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
		List<SessionMessageDTO> startMessages = new ArrayList<>();
		// One start DTO per distinct Type attribute, in the order the media first appear.
		Set<String> medias = getMediaType(xml, SessionMessageType.START_SESSION);

		for (String media : medias) {
			SessionMessageDTO msg = parseStartSession(xml, anonymizeData, media);
			startMessages.add(msg);
		}

		return startMessages;
	}

	private List<SessionMessageDTO> parseMultipleMediaQualityUpdate(Document xml) {
		List<SessionMessageDTO> qualityMessages = new ArrayList<>();
		// One quality DTO per distinct Type on the QualityUpdate tags, in document order.
		Set<String> medias = getMediaType(xml, SessionMessageType.QUALITY_UPDATE);
		for (String media : medias) {
			qualityMessages.add(parseQualityUpdate(xml, media));
		}
		return qualityMessages;
	}

	private List<SessionMessageDTO> parseMultipleMediaEndSession(Document xml) throws Exception {
		List<SessionMessageDTO> endMessages = new ArrayList<>();
		// For API_VERSION_21, the media come from the Type attributes of the Ended tags. For other
		// versions, every SessionMediaType value is tried, and only those with a known session
		// produce a DTO.
		String version = getApiVersion(xml);
		Set<String> medias;

		if (version.equals(API_VERSION_21))
			medias = getMediaType(xml, SessionMessageType.END_SESSION);
		else {
			medias = new LinkedHashSet<>();
			for (SessionMediaType mediaType : SessionMediaType.values()) {
				medias.add(mediaType.getValue());
			}
		}

		Element connectionInfo = (Element) xml.getElementsByTagName("ConnectionInfo").item(0);
		String originalId = getFirstContent("CallId", connectionInfo);
		for (String media : medias) {

			String suffixId = originalId + SUFFIX_CONNECT + media;
			LOGGER.debug("SessionID:" + suffixId);

			Session session = null;
			// The volatile reference is copied to a local, so an unbind after the null check
			// cannot null it mid-use. With no service bound, no session is found.
			LyncSessionService sessions = sessionService;
			if (null != sessions) {
				session = sessions.getSessionById(suffixId);
			}
			// Example: CallId abc with a known abc_audio session and no abc_video session yields
			// one end DTO, for abc_audio.
			if (session != null) {
				EndSessionMessageDTO endSession = new EndSessionMessageDTO();
				endSession.setId(suffixId);
				endSession.setTimestamp(getFirstContent("TimeStamp", connectionInfo));
				endMessages.add(endSession);
			}
		}

		// An empty result is logged with the call id and still returned, not thrown.
		if (endMessages.size() == 0) {
			LOGGER.error("[Aruba Optimizer App] Could not end Session because no Session was found [callid:{}].",
					originalId);
		}

		return endMessages;
	}

	/**
	 * Inspects only the first Update tag. A From element anywhere beneath it selects the From/To
	 * layout, otherwise EndPoint selects the endpoint layout, and otherwise an
	 * IllegalArgumentException is thrown.
	 */
	private String getTypeOfUpdateMessasge(Document xml) {
		NodeList updateTags = xml.getElementsByTagName(getMainTagName(getApiVersion(xml), SessionMessageType.UPDATE));
		Element updateTag = (Element) updateTags.item(0);
		if (updateTag.getElementsByTagName("From").item(0) != null)
			return "FromTo";
		else if (updateTag.getElementsByTagName("EndPoint").item(0) != null)
			return "EndPoint";
		else
			throw (new IllegalArgumentException("Cannot identify correct tag inside update tag for update message"));

	}

	// get media value for getting update
	private List<SessionMessageDTO> parseMultipleMediaUpdateSession(Document xml, boolean anonymizeData) {
		List<SessionMessageDTO> updateMessages = new ArrayList<>();
		Set<String> medias = getMediaType(xml, SessionMessageType.UPDATE);
		// The layout is decided once and applied to every media in the message.
		String updateType = getTypeOfUpdateMessasge(xml);

		if (updateType.equals("FromTo")) {
			for (String media : medias) {
				updateMessages.add(parseUpdateSessionWithFromTo(xml, anonymizeData, media));
			}
		} else if (updateType.equals("EndPoint")) {
			for (String media : medias) {
				updateMessages.add(parseUpdateSessionWithEndPoint(xml, anonymizeData, media));
			}
		}

		return updateMessages;
	}

	@Override
	public List<SessionMessageDTO> parseSession(String session) throws Exception {
		// Malformed text or a DOCTYPE declaration surfaces as an exception thrown from
		// parseSession.
		Document xml = loadDocument(session);
		// normalize merges adjacent text nodes and drops empty ones below the root before any
		// lookup.
		xml.getDocumentElement().normalize();
		SettingsDTO settings = null;
		// Local copy of the volatile reference. With no settings service or no settings,
		// anonymization stays off.
		SettingsService settingsSvc = settingsService;
		if (null != settingsSvc) {
			settings = settingsSvc.getSettings(true);
		}
		boolean anonymousData = false;
		if (null != settings) {
			anonymousData = settings.getAnonymousData();
		}

		// UNKNOWN returns null rather than an empty list, so callers must check for null.
		switch (getMessageType(xml)) {
		case START_SESSION:
			return parseMultipleMediaStartSession(xml, anonymousData);
		case QUALITY_UPDATE:
			return parseMultipleMediaQualityUpdate(xml);
		case UPDATE:
			return parseMultipleMediaUpdateSession(xml, anonymousData);
		case END_SESSION:
			return parseMultipleMediaEndSession(xml);
		default:
			return null;
		}
	}

	/**
	 * The component runtime calls bind and unbind for the dynamic references. Unbind clears the
	 * field only if it still holds the departing instance, so a replacement bound before the old
	 * one is unbound is kept.
	 */
	protected void bindSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	protected void unbindSettingsService(SettingsService service) {
		if (this.settingsService == service) {
			this.settingsService = null;
		}
	}

	/**
	 * Same pattern for the session service that end-message lookup depends on.
	 */
	protected void bindSessionService(LyncSessionService sessionService) {
		this.sessionService = sessionService;
	}

	protected void unbindSessionService(LyncSessionService service) {
		if (this.sessionService == service) {
			this.sessionService = null;
		}
	}

}
