/*
 * Holds one Lync call session: its two endpoints, bandwidth bounds, jitter, MOS scores, DSCP and
 * QoE status, media devices and switch placement. A session is built in one of three ways: through
 * the full-argument constructor, through fromStartSessionDTO (which stamps the current time as the
 * start and CALL_NOT_ENDED as the end), or by copying another Session. Both filling constructors
 * turn null MOS values into 0.0, null device, driver, dpid and switch IP strings into "", and a
 * blank stream quality into "Good"; the setters do none of this. equals and hashCode look only at
 * sessionId, while compareTo orders by callStart, and toSessionTableDTO exports a subset of the
 * fields for display.
 */
package com.hp.lyncqos.model;

import com.hp.api.Distributable;
import com.hp.api.Id;
import com.hp.lyncqos.model.dto.ConnectionType;
import com.hp.lyncqos.model.dto.SessionDSCPStatus;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;
import com.hp.lyncqos.model.dto.VPNType;
import com.hp.sdn.AbstractModel;

import java.util.Date;

import lombok.NonNull;

/**
 * The system's Lync session information
 */
public class Session extends AbstractModel<Session, Long> implements Comparable<Session>, Distributable {
	/**
	 * Fixed so that serialized instances stay readable while the class shape is compatible;
	 * changing it makes earlier serialized sessions fail to deserialize.
	 */
	private static final long serialVersionUID = -5983666595568441125L;
    /**
     * Pattern with the date and 24-hour time separated by a literal T, with no milliseconds and no
     * zone.
     */
    public static final String LYNC_SESSION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Value callEnd holds while a call is still open; fromStartSessionDTO sets it, and setCallEnd
     * later replaces it.
     */
    public static final long CALL_NOT_ENDED = 0;

    @NonNull
    private String sessionId;
    @NonNull
    private String type;
    private String fromURI;
    @NonNull
    private String fromIP;
    @NonNull
    private Integer fromPort;
    private VPNType fromVPN;
    private ConnectionType fromConnection;
    private String toURI;
    @NonNull
    private String toIP;
    @NonNull
    private Integer toPort;
    private VPNType toVPN;
    private ConnectionType toConnection;
    @NonNull
    private String protocol;
    @NonNull
    private Long lowerBandwidth;
    @NonNull
    private Long higherBandwidth;
    @NonNull
    private Long jitter;
    @NonNull
    private Long packetUtilization;
    /**
     * The MOS fields are set to 0.0 by both filling constructors when no value is given, so 0.0
     * can mean either a real score or no score at all.
     */
    private Double overallMinMOS;
    private Double overallAvgMOS;
    private Double recvListenMOS;
    private Double conversationalMOS;
    private Double recvListenMOSMin;
    private Double sendListenMOS;
    private Double sendListenMOSMin;
    private SessionDSCPStatus callerDscpStatus;
    private SessionDSCPStatus calleeDscpStatus;
    /**
     * fromStartSessionDTO fills this with Date.getTime(), i.e. milliseconds since the epoch;
     * compareTo sorts on it.
     */
    @NonNull
    private Long callStart; // session start time
    /**
     * Stays at CALL_NOT_ENDED (0) until setCallEnd is called with the real end.
     */
    @NonNull
    private Long callEnd; //session end time
    private SessionQoe qoe;
    private String callStatus; // Status of the call
    /**
     * Both filling constructors put "Good" here unless given a non-blank value; setStreamquality
     * stores whatever it gets.
     */
    private String streamquality; // Status of the WLAN stream quality
    /**
     * Primitive, so it reads 0.0 until set; no constructor takes it as an argument, so
     * fromStartSessionDTO sets it afterwards.
     */
    private double sessionBandwidth; // Session bandwidth
    private String callerDevice; // Caller media device string
    private String callerDriver; // Caller media driver string
    private String calleeDevice; // Callee media device string
    private String calleeDriver; // Callee media driver string
	/**
	 * avgBW, the two prioritization flags and the two media types are set only through setters:
	 * neither filling constructor assigns them, and the copy constructor does not carry them over.
	 */
	private double avgBW;
	private boolean canPrioratizeSource;
	private boolean canPrioratizeDestination;
	private SessionMediaType sourceMediaType;
	private SessionMediaType destinationMediaType;
	/**
	 * Dpids and switch IPs default to "" in the constructors but are not exported by
	 * toSessionTableDTO.
	 */
	private String callerDpid;
	private String calleeDpid;
	private String callerSwitchIp;
	private String calleeSwitchIp;

    /**
     * Constructor for all model fields.
     * Missing MOS values default to 0.0, missing device, driver, dpid and switch IP values to "".
     */
    public Session(Id<Session, Long> id, String sessionId, String type, String fromURI, String fromIP, Integer fromPort,
    		VPNType fromVPN, ConnectionType fromConnection, String toURI, String toIP, Integer toPort, VPNType toVPN, 
    		ConnectionType toConnection, String protocol, Long lowerBandwidth, Long higherBandwidth, SessionDSCPStatus callerDscpStatus,
                   SessionDSCPStatus calleeDscpStatus, Long callStart, Long callEnd, Long jitter, Long packetUtilization,
                   Double conversationalMOS, Double recvListenMOS, Double sendListenMOS, Double recvListenMOSMin, Double sendListenMOSMin, 
                   Double overallMinMOS, Double overallAvgMOS, SessionQoe qoe, String streamquality, String callerDevice, 
                   String callerDriver, String calleeDevice, String calleeDriver, String callerDpid, String calleeDpid, String callerSwitchIp, String calleeSwitchIp
                   ) {

        // id may be null, as fromStartSessionDTO passes it.
        super(id);

        this.sessionId = sessionId;
        this.type = type;
        this.fromURI = fromURI;
        this.fromIP = fromIP;
        this.fromPort = fromPort;
        this.fromVPN = fromVPN;
        this.fromConnection = fromConnection;
        this.toURI = toURI;
        this.toIP = toIP;
        this.toPort = toPort;
        this.toVPN = toVPN;
        this.toConnection = toConnection;
        this.protocol = protocol;
        this.lowerBandwidth = lowerBandwidth;
        this.higherBandwidth = higherBandwidth;
        this.callerDscpStatus = callerDscpStatus;
        this.calleeDscpStatus = calleeDscpStatus;
        this.callStart = callStart;
        this.callEnd = callEnd;
        this.jitter = jitter;
        this.packetUtilization = packetUtilization;

        this.qoe = qoe;
        // Each null MOS argument becomes 0.0, so the getters return non-null MOS values for any
        // session built this way.
        this.conversationalMOS = (conversationalMOS != null) ? conversationalMOS : 0.0;
        this.recvListenMOS = (recvListenMOS != null) ? recvListenMOS : 0.0;
        this.sendListenMOS = (sendListenMOS != null) ? sendListenMOS : 0.0;
        this.recvListenMOSMin = (recvListenMOSMin != null) ? recvListenMOSMin : 0.0;
        this.sendListenMOSMin = (sendListenMOSMin != null) ? sendListenMOSMin : 0.0;
        this.overallMinMOS = (overallMinMOS != null) ? overallMinMOS :0.0;
        this.overallAvgMOS = (overallAvgMOS != null) ? overallAvgMOS :0.0;

        // Whitespace-only input counts as blank and falls back to "Good". A non-blank value is
        // stored untrimmed, so " Poor " is kept with its spaces.
        this.streamquality = "Good"; // Default WLAN quality is Good
        if (null != streamquality && !streamquality.trim().isEmpty()){
        	this.streamquality = streamquality;
        }

        // Null strings become "" so the DTO export and toString never carry null device or driver
        // text for sessions built here.
        this.callerDevice = (callerDevice != null) ? callerDevice : "";
        this.callerDriver = (callerDriver != null) ? callerDriver : "";
        this.calleeDevice = (calleeDevice != null) ? calleeDevice : "";
        this.calleeDriver = (calleeDriver != null) ? calleeDriver : "";
        this.callerDpid = (callerDpid != null) ? callerDpid : "";
        this.calleeDpid = (calleeDpid != null) ? calleeDpid : "";     
        this.callerSwitchIp = (callerSwitchIp != null) ? callerSwitchIp : "";
        this.calleeSwitchIp = (calleeSwitchIp != null) ? calleeSwitchIp : "";
        
    }

    /**
     * Default constructor.
     */
    public Session() {
    }

	/**
	 * Copies another session field by field through its getters and applies the same null and
	 * blank defaults as the full constructor. callStatus, sessionBandwidth, avgBW, the
	 * prioritization flags and the media types are not copied, so the copy has 0, false or null in
	 * them.
	 */
	public Session(Session s)
	{
		// Reuses the source's id, so the copy and the original share one model id as well as one
		// sessionId and are equal under equals.
		super(s.getId());

        this.sessionId = s.getSessionId();
        this.type = s.getType();
        this.fromURI = s.getFromURI();
        this.fromIP = s.getFromIP();
        this.fromPort = s.getFromPort();
        this.fromVPN = s.getFromVPN();
        this.fromConnection = s.getFromConnection();
        this.toURI = s.getToURI();
        this.toIP = s.getToIP();
        this.toPort = s.getToPort();
        this.toVPN = s.getToVPN();
        this.toConnection = s.getToConnection();
        this.protocol = s.getProtocol();
        this.lowerBandwidth = s.getLowerBandwidth();
        this.higherBandwidth = s.getHigherBandwidth();
        this.callerDscpStatus = s.getCallerDscpStatus();
        this.calleeDscpStatus = s.getCalleeDscpStatus();
        this.callStart = s.getCallStart();
        this.callEnd = s.getCallEnd();
        this.jitter = s.getJitter();
        this.packetUtilization = s.getPacketUtilization();

        this.qoe = s.getQoe();
        this.conversationalMOS = (s.getConversationalMOS() != null) ? s.getConversationalMOS() : 0.0;
        this.recvListenMOS = (s.getRecvListenMOS() != null) ? s.getRecvListenMOS() : 0.0;
        this.sendListenMOS = (s.getSendListenMOS() != null) ? s.getSendListenMOS() : 0.0;
        this.recvListenMOSMin = (s.getRecvListenMOSMin() != null) ? s.getRecvListenMOSMin() : 0.0;
        this.sendListenMOSMin = (s.getSendListenMOSMin() != null) ? s.getSendListenMOSMin() : 0.0;
        this.overallMinMOS = (s.getOverallMinMOS() != null) ? s.getOverallMinMOS() :0.0;
        this.overallAvgMOS = (s.getOverallAvgMOS() != null) ? s.getOverallAvgMOS() :0.0;

        this.streamquality = "Good"; // Default WLAN quality is Good
        if (null != s.getStreamquality() && !s.getStreamquality().trim().isEmpty()){
        	this.streamquality = s.getStreamquality();
        }

        this.callerDevice = (s.getCallerDevice() != null) ? s.getCallerDevice() : "";
        this.callerDriver = (s.getCallerDriver() != null) ? s.getCallerDriver() : "";
        this.calleeDevice = (s.getCalleeDevice() != null) ? s.getCalleeDevice() : "";
        this.calleeDriver = (s.getCalleeDriver() != null) ? s.getCalleeDriver() : "";
        this.callerDpid = (s.getCallerDpid() != null) ? s.getCallerDpid() : "";
        this.calleeDpid = (s.getCalleeDpid() != null) ? s.getCalleeDpid() : "";     
        this.callerSwitchIp = (s.getCallerSwitchIp() != null) ? s.getCallerSwitchIp() : "";
        this.calleeSwitchIp = (s.getCalleeSwitchIp() != null) ? s.getCalleeSwitchIp() : "";

	}

    /**
     * Creates a new session model from the specified StartSessionMessage DTO.
     *
     * @param dto The DTO for the start session message.
     * @return populated Session
     */
    public static Session fromStartSessionDTO(StartSessionMessageDTO dto) {

        // Start time is the moment this message is processed, not a time carried by the DTO.
        Date startDate = new Date();

        // Endpoint VPN and connection types start UNKNOWN, both DSCP statuses NONE, jitter and
        // packet utilization 0, and QoE UNKNOWN. The seven null MOS arguments (in order
        // conversational, recv, send, recvMin, sendMin, overallMin, overallAvg) become 0.0, and
        // the eight trailing nulls become "". The model id is null.
        Session sm = new Session(null, dto.getId(), dto.getType(), dto.getFromURI(), dto.getFromIP(),
                                 dto.getFromPort(), VPNType.UNKNOWN, ConnectionType.UNKNOWN, dto.getToURI(), dto.getToIP(),
                                 dto.getToPort(), VPNType.UNKNOWN, ConnectionType.UNKNOWN, dto.getProtocol(), dto.getLowerBandwidth(),
                                 dto.getHigherBandwidth(), SessionDSCPStatus.NONE,
                                 SessionDSCPStatus.NONE, startDate.getTime(), Session.CALL_NOT_ENDED, 
                                 Long.valueOf(0),Long.valueOf(0), null, null, null, null, null, null, null, 
                                 SessionQoe.UNKNOWN, "Good", null, null, null, null, null, null, null, null);

        // Must follow construction, because the constructor has no bandwidth parameter; without it
        // sessionBandwidth stays 0.0.
        sm.setSessionBandwidth(dto.getSessionBandwidth());

        return sm;
    }

    /**
     * Converts this session model to the Session Table DTO.
     *
     * @return Session Table DTO model of this session model
     */
    public SessionTableDTO toSessionTableDTO() {

        // The DTO's id is the Lync sessionId, not the model id. Dpids, switch IPs, avgBW, the
        // prioritization flags and the media types are left out.
        SessionTableDTO dto = new SessionTableDTO();

        dto.setId(this.sessionId);
        dto.setType(this.type);
        dto.setFromURI(this.fromURI);
        dto.setFromIP(this.fromIP);
        dto.setFromPort(this.fromPort);
        dto.setFromVPN(this.fromVPN);
        dto.setFromConnection(this.fromConnection);
        dto.setToURI(this.toURI);
        dto.setToIP(this.toIP);
        dto.setToPort(this.toPort);
        dto.setToVPN(this.toVPN);
        dto.setToConnection(this.toConnection);
        dto.setProtocol(this.protocol);
        dto.setLowerBandwidth(this.lowerBandwidth);
        dto.setHigherBandwidth(this.higherBandwidth);
        dto.setCallerDscpStatus(this.callerDscpStatus);
        dto.setCalleeDscpStatus(this.calleeDscpStatus);
        // While the call is open, the end time exported is CALL_NOT_ENDED, 0.
        dto.setStartTime(this.callStart);
        dto.setEndTime(this.callEnd);

        dto.setJitter(this.jitter);
        dto.setPacketUtilization(this.packetUtilization);

        dto.setConversationalMOS(this.conversationalMOS);
        dto.setRecvListenMOS(this.recvListenMOS);
        dto.setSendListenMOS(this.sendListenMOS);
        dto.setRecvListenMOSMin(this.recvListenMOSMin);
        dto.setSendListenMOSMin(this.sendListenMOSMin);
        dto.setOverallMinMOS(this.overallMinMOS);
        dto.setOverallAvgMOS(this.overallAvgMOS);
        dto.setQoe(this.qoe);

        // callStatus can be null here, since no constructor sets it.
        dto.setCallStatus(callStatus);
        dto.setSessionBandwidth(sessionBandwidth);
        dto.setStreamquality(streamquality);

        dto.setCallerDevice(callerDevice);
        dto.setCallerDriver(callerDriver);
        dto.setCalleeDevice(calleeDevice);
        dto.setCalleeDriver(calleeDriver);

        return dto;
    }

    public Object getStatus() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Session arg0)
	{
		// A null argument makes this session compare as greater, so nulls sort first in ascending
		// order.
		if(arg0 == null)
			return 1;
		Long argCallStart = arg0.getCallStart();

		// An argument with no start time is likewise ranked below this one.
		if(argCallStart == null)
			return 1;

		// This session's callStart must be non-null at this point, or unboxing throws. For
		// example, a start of 1000 against 2000 gives a negative result, so the earlier call sorts
		// first. sessionId is ignored, so two different sessions with equal starts compare as 0
		// even though equals is false.
		return callStart.compareTo(argCallStart);
	}

	/**
	 * Session are equal if they have same sessionId
	 * 
     * {@inheritDoc}
     */
	@Override
    public boolean equals(Object obj) {
        // Same instance is equal without further checks.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain Session even with the
        // same sessionId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Session other = (Session) obj;
        // Two sessions with null sessionIds, such as default-constructed ones, are equal.
        if (this.sessionId == null) {
            if (other.getSessionId() != null) {
                return false;
            }
        } else if (!this.sessionId.equals(other.getSessionId())) {
            return false;
        }
        return true;
    }

	@Override
	public int hashCode()
	{
		// Uses the same single field as equals, so equal sessions hash alike; a null sessionId
		// hashes to 0.
		return (sessionId == null) ? 0 : sessionId.hashCode();
	}

	@Override
	public String toString() {
		// Lists every field declared here but not the model id held by the superclass.
		return "Session [sessionId=" + sessionId + ", type=" + type
				+ ", fromURI=" + fromURI + ", fromIP=" + fromIP
				+ ", fromPort=" + fromPort + ", fromVPN=" + fromVPN
				+ ", fromConnection=" + fromConnection + ", toURI=" + toURI
				+ ", toIP=" + toIP + ", toPort=" + toPort + ", toVPN=" + toVPN
				+ ", toConnection=" + toConnection + ", protocol=" + protocol
				+ ", lowerBandwidth=" + lowerBandwidth + ", higherBandwidth="
				+ higherBandwidth + ", jitter=" + jitter
				+ ", packetUtilization=" + packetUtilization
				+ ", overallMinMOS=" + overallMinMOS + ", overallAvgMOS="
				+ overallAvgMOS + ", recvListenMOS=" + recvListenMOS
				+ ", conversationalMOS=" + conversationalMOS
				+ ", recvListenMOSMin=" + recvListenMOSMin + ", sendListenMOS="
				+ sendListenMOS + ", sendListenMOSMin=" + sendListenMOSMin
				+ ", callerDscpStatus=" + callerDscpStatus
				+ ", calleeDscpStatus=" + calleeDscpStatus + ", callStart="
				+ callStart + ", callEnd=" + callEnd + ", qoe=" + qoe
				+ ", callStatus=" + callStatus + ", streamquality="
				+ streamquality + ", sessionBandwidth=" + sessionBandwidth
				+ ", callerDevice=" + callerDevice + ", callerDriver="
				+ callerDriver + ", calleeDevice=" + calleeDevice
				+ ", calleeDriver=" + calleeDriver + ", avgBW=" + avgBW
				+ ", canPrioratizeSource=" + canPrioratizeSource
				+ ", sourceMediaType=" + sourceMediaType
				+ ", destinationMediaType=" + destinationMediaType
				+ ", canPrioratizeDestination=" + canPrioratizeDestination
				+ ", callerDpid=" + callerDpid + ", calleeDpid=" + calleeDpid
				+ ", callerSwitchIp=" + callerSwitchIp + ", calleeSwitchIp="
				+ calleeSwitchIp + "]";
	}

	public @NonNull String getSessionId() {
		return sessionId;
	}

	public @NonNull String getType() {
		return type;
	}

	public String getFromURI() {
		return fromURI;
	}

	public @NonNull String getFromIP() {
		return fromIP;
	}

	public @NonNull Integer getFromPort() {
		return fromPort;
	}

	public void setFromPort(@NonNull Integer fromPort) {
		// Explicit check, because Lombok's @NonNull inserts nothing into a handwritten setter.
		if (fromPort == null) {
			throw new NullPointerException("fromPort");
		}
		this.fromPort = fromPort;
	}

	public VPNType getFromVPN() {
		return fromVPN;
	}

	public ConnectionType getFromConnection() {
		return fromConnection;
	}

	public String getToURI() {
		return toURI;
	}

	public @NonNull String getToIP() {
		return toIP;
	}

	public @NonNull Integer getToPort() {
		return toPort;
	}

	public void setToPort(@NonNull Integer toPort) {
		if (toPort == null) {
			throw new NullPointerException("toPort");
		}
		this.toPort = toPort;
	}

	public VPNType getToVPN() {
		return toVPN;
	}

	public ConnectionType getToConnection() {
		return toConnection;
	}

	public @NonNull String getProtocol() {
		return protocol;
	}

	public @NonNull Long getLowerBandwidth() {
		return lowerBandwidth;
	}

	public @NonNull Long getHigherBandwidth() {
		return higherBandwidth;
	}

	public @NonNull Long getJitter() {
		return jitter;
	}

	public @NonNull Long getPacketUtilization() {
		return packetUtilization;
	}

	public Double getOverallMinMOS() {
		return overallMinMOS;
	}

	public Double getOverallAvgMOS() {
		return overallAvgMOS;
	}

	public Double getRecvListenMOS() {
		return recvListenMOS;
	}

	public Double getConversationalMOS() {
		return conversationalMOS;
	}

	public Double getRecvListenMOSMin() {
		return recvListenMOSMin;
	}

	public Double getSendListenMOS() {
		return sendListenMOS;
	}

	public Double getSendListenMOSMin() {
		return sendListenMOSMin;
	}

	public SessionDSCPStatus getCallerDscpStatus() {
		return callerDscpStatus;
	}

	public void setCallerDscpStatus(SessionDSCPStatus callerDscpStatus) {
		this.callerDscpStatus = callerDscpStatus;
	}

	public SessionDSCPStatus getCalleeDscpStatus() {
		return calleeDscpStatus;
	}

	public void setCalleeDscpStatus(SessionDSCPStatus calleeDscpStatus) {
		this.calleeDscpStatus = calleeDscpStatus;
	}

	public @NonNull Long getCallStart() {
		return callStart;
	}

	public @NonNull Long getCallEnd() {
		return callEnd;
	}

	public void setCallEnd(@NonNull Long callEnd) {
		if (callEnd == null) {
			throw new NullPointerException("callEnd");
		}
		this.callEnd = callEnd;
	}

	public SessionQoe getQoe() {
		return qoe;
	}

	public void setQoe(SessionQoe qoe) {
		this.qoe = qoe;
	}

	public String getCallStatus() {
		return callStatus;
	}

	public void setCallStatus(String callStatus) {
		this.callStatus = callStatus;
	}

	public String getStreamquality() {
		return streamquality;
	}

	/**
	 * Unlike the constructors, this applies no "Good" default; a null or blank value is stored and
	 * exported as given.
	 */
	public void setStreamquality(String streamquality) {
		this.streamquality = streamquality;
	}

	public double getSessionBandwidth() {
		return sessionBandwidth;
	}

	/**
	 * fromStartSessionDTO relies on this to fill bandwidth after construction.
	 */
	public void setSessionBandwidth(double sessionBandwidth) {
		this.sessionBandwidth = sessionBandwidth;
	}

	public String getCallerDevice() {
		return callerDevice;
	}

	/**
	 * This and the other device, driver, dpid and switch IP setters store null as given, undoing
	 * the "" default the constructors apply.
	 */
	public void setCallerDevice(String callerDevice) {
		this.callerDevice = callerDevice;
	}

	public String getCallerDriver() {
		return callerDriver;
	}

	public void setCallerDriver(String callerDriver) {
		this.callerDriver = callerDriver;
	}

	public String getCalleeDevice() {
		return calleeDevice;
	}

	public void setCalleeDevice(String calleeDevice) {
		this.calleeDevice = calleeDevice;
	}

	public String getCalleeDriver() {
		return calleeDriver;
	}

	public void setCalleeDriver(String calleeDriver) {
		this.calleeDriver = calleeDriver;
	}

	public double getAvgBW() {
		return avgBW;
	}

	/**
	 * Only set here; neither filling constructor nor the copy constructor fills it.
	 */
	public void setAvgBW(double avgBW) {
		this.avgBW = avgBW;
	}

	public boolean isCanPrioratizeSource() {
		return canPrioratizeSource;
	}

	/**
	 * Defaults to false and is lost when a session is copied.
	 */
	public void setCanPrioratizeSource(boolean canPrioratizeSource) {
		this.canPrioratizeSource = canPrioratizeSource;
	}

	public SessionMediaType getSourceMediaType() {
		return sourceMediaType;
	}

	/**
	 * Defaults to null and is not carried over by the copy constructor.
	 */
	public void setSourceMediaType(SessionMediaType sourceMediaType) {
		this.sourceMediaType = sourceMediaType;
	}

	public SessionMediaType getDestinationMediaType() {
		return destinationMediaType;
	}

	public void setDestinationMediaType(SessionMediaType destinationMediaType) {
		this.destinationMediaType = destinationMediaType;
	}

	public boolean isCanPrioratizeDestination() {
		return canPrioratizeDestination;
	}

	public void setCanPrioratizeDestination(boolean canPrioratizeDestination) {
		this.canPrioratizeDestination = canPrioratizeDestination;
	}

	public String getCallerDpid() {
		return callerDpid;
	}

	/**
	 * Stored as given; only the constructors turn null into "".
	 */
	public void setCallerDpid(String callerDpid) {
		this.callerDpid = callerDpid;
	}

	public String getCalleeDpid() {
		return calleeDpid;
	}

	public void setCalleeDpid(String calleeDpid) {
		this.calleeDpid = calleeDpid;
	}

	public String getCallerSwitchIp() {
		return callerSwitchIp;
	}

	public void setCallerSwitchIp(String callerSwitchIp) {
		this.callerSwitchIp = callerSwitchIp;
	}

	public String getCalleeSwitchIp() {
		return calleeSwitchIp;
	}

	/**
	 * Like callerSwitchIp, excluded from toSessionTableDTO but included in toString.
	 */
	public void setCalleeSwitchIp(String calleeSwitchIp) {
		this.calleeSwitchIp = calleeSwitchIp;
	}

}
