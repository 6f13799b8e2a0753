package com.hp.lyncqos.bl;
import com.hp.api.NotFoundException;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncServerEventListener;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.SettingsEventListener;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.bl.util.HardphoneVlans;
import com.hp.lyncqos.model.LyncServerEvent;
import com.hp.lyncqos.model.SettingsEvent;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.VId;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.MFieldBasicPort;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps static control-traffic and VLAN no-BE entries on the switches this controller is master
 * for. It re-applies or removes them on device-ownership, application-lifecycle,
 * server-registration and settings events.
 */
@Component(immediate = true, metatype = true, enabled = true, policy = ConfigurationPolicy.OPTIONAL)
@Service
public class NetworkManager implements VegaNetworkService, DeviceOwnerListener, AppEventListener,
		LyncServerEventListener, SettingsEventListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);
	
	
	@Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ControllerService controllerService;
	
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SettingsService settingsService;
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncServerRegistrationService serverRegistrationService;
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LyncHAService haSvc;
	
	private String SWITCH_ADDED_TEMPLATE = "Switch added/connected. Data path ID: %s, IP Address: %s";
	private String SWITCH_DELETED_TEMPLATE = "Switch deleted/disconnected. Data path ID: %s, IP Address: %s";
	
	
	
	/**
	 * Holds the last accepted DSCP/PCP setting, keyed by media type value. Only CONTROL and
	 * BEST_EFFORT entries are ever stored.
	 */
	private Map<String, DscpDTO> previousDSCPValues;
	
	/**
	 * Keyed by session id, possibly carrying the datapath id and a "_REVERSE" suffix.
	 * getSessionIdByMatch strips both when it returns a key.
	 */
	private Map<String, Pair<DataPathId, Match>> policyMatchFields = null;
	
	
	/**
	 * Keyed "<dpid>_<vlan>". The same key is removed from the distributed cache below, so both
	 * maps share one key space.
	 */
	private Map<String, Pair<DataPathId, Match>> edgeVlanForwardingCache = null;
	private Map<String, Pair<DataPathId, Match>> hardphoneVlanForwardingCache = null;
	private DistributedMap<String, Pair<String, String>> edgeVlanForwardingDistCache = null;
	private DistributedMap<String, Pair<String, String>> hardphoneVlanFwdDistCache = null;
	
	private ExecutorService deviceOwnerListenerService = null;
	
	/**
	 * Removes edge-VLAN no-BE entries. A null dpInfo means every known datapath. A null
	 * assignedVlans means every cached entry.
	 */
	protected void deleteVlanNoBEEntries(DataPathInfo dpInfo, String assignedVlans) {
		Pair<DataPathId, Match> pair = null;
		Set<DataPathInfo> datapaths = new TreeSet<DataPathInfo>();
		String vlans = assignedVlans;
		HardphoneVlans edgeClassVlans = null;
	
		// Both caches are updated under this lock so each local removal is paired with its
		// distributed removal.
		synchronized (edgeVlanForwardingCache) {

			if (null == controllerService) {
				return;
			}

			LOGGER.info("vlans are {}",vlans);
			if (null != dpInfo) {
				datapaths.add(dpInfo);
			} else {
				Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
				for (DataPathInfo dp : dpInfos) {
					datapaths.add(dp);
				}
			}

			//build the vlans list
			
			if (null != vlans) {
				edgeClassVlans = HardphoneVlans.valueOf(vlans);
				
			} else
				// if the vlans are not given, it means we need to delete all flows
				vlans="";

			
			// cleanup edge vlans no BE

			
			if (vlans.isEmpty()) {
				//delete all this vlans
				Set<String> keys = edgeVlanForwardingCache.keySet();
				for (String key : keys) {
					// part[0] is the datapath id from the "<dpid>_<vlan>" key, for example "X_100"
					// gives "X".
					String[] part = key.split("_");
					DataPathInfo dp = controllerService.getDataPathInfo(DataPathId.valueOf(part[0]));
					// Only the master touches the switch. Entries for other datapaths stay in both
					// caches.
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					pair =  edgeVlanForwardingCache.get(key);
					if (pair != null) {
						deleteStaticEntry(dp, 30000, pair.getSecond());
						edgeVlanForwardingCache.remove(key);
						edgeVlanForwardingDistCache.remove(key);
					}
				}
				
			} else {//vlan specified. delete per specified vlans
				
				// A non-empty VLAN string that did not parse into a value deletes nothing.
				if (null == edgeClassVlans)
					return;
			
				for (DataPathInfo dp : datapaths) {
					
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					Collection<Integer> vlanCollection = edgeClassVlans.getAll();
					for (Integer vlan : vlanCollection) {
						String key = dp.dpid().toString() + "_" + vlan;
						pair = edgeVlanForwardingCache.get(key);
						if (pair != null) {
							deleteStaticEntry(dp, 30000, pair.getSecond());
							edgeVlanForwardingCache.remove(key);
							edgeVlanForwardingDistCache.remove(key);
						}
					}
				}
			}
		} // synch
	}

	/**
	 * Same as deleteVlanNoBEEntries, but for the hardphone VLAN caches.
	 */
	protected void deleteHardphoneNoBEEntries(DataPathInfo dpInfo, String assignedVlans) {
		Pair<DataPathId, Match> pair = null;
		Set<DataPathInfo> datapaths = new TreeSet<DataPathInfo>();
		String vlans = assignedVlans;
		HardphoneVlans hardphoneVlans = null;
		
		synchronized (hardphoneVlanForwardingCache) {
			if (null == controllerService) {
				return;
			}

			if (null != dpInfo) {
				datapaths.add(dpInfo);
			} else {
				Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
				for (DataPathInfo dp : dpInfos) {
					datapaths.add(dp);
				}
			}

			//build the vlans list
			if (null != vlans) {
				hardphoneVlans = HardphoneVlans.valueOf(vlans);
				
			} else
				// if the vlans are not given, it means we need to delete all flows
				vlans="";
			
			if (vlans.isEmpty()) {
				//delete all this vlans
				Set<String> keys = hardphoneVlanForwardingCache.keySet();
				for (String key : keys) {
					String[] part = key.split("_");
					DataPathInfo dp = controllerService.getDataPathInfo(DataPathId.valueOf(part[0]));
					
					// Only the master touches the switch. Entries for other datapaths stay in both
					// caches.
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					
					pair =  hardphoneVlanForwardingCache.get(key);
					if (pair != null) {
						deleteStaticEntry(dp, 30000, pair.getSecond());
						hardphoneVlanForwardingCache.remove(key);
						hardphoneVlanFwdDistCache.remove(key);
					}
				}
				
			} else {//vlan specified. delete per specified vlans
				 
				if (null == hardphoneVlans)
					return;
				for (DataPathInfo dp : datapaths) {
					
					if(!haSvc.isMaster(dp.dpid()))
						continue;
					
					Collection<Integer> hpVlans = hardphoneVlans.getAll();
					for (Integer vlan : hpVlans) {
						String key = dp.dpid().toString() + "_" + vlan;
						pair = hardphoneVlanForwardingCache.get(key);
						if (pair != null) {
							deleteStaticEntry(dp, 30000, pair.getSecond());
							hardphoneVlanForwardingCache.remove(key);
							hardphoneVlanFwdDistCache.remove(key);
						}
					}
				}
			}
		} //synch
	}
	
	
	/******************************************************************************
	 * MANAGE server control port entries
	 * don't use the cache.
	 */
	
	/**
	 * Adds control traffic static entries.
	 * If a null parameter was passed in, then apply to all
	 * @param dpId
	 * @param lyncServer
	 */
	private void addServerControlEntries(DataPathId dpId, LyncServerDTO lyncServer) {
		// The server list is only read when lyncServer is null. If that read fails, nothing is
		// pushed to any datapath.
		List<LyncServerDTO> servers = new ArrayList<LyncServerDTO>();
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		
		if (null == controllerService) {
			return;
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		// determine servers
		if (null != lyncServer) {
			servers.add(lyncServer);
		} else {
			try {
				servers = serverRegistrationService.getAllLyncServers();
			} catch (Exception e1) {
				LOGGER.error("Failed to get lync servers in order to insert rules for control traffic");
				return;
			}
		}

		// write the cross product
		for (DataPathId dp : datapaths) {
			
			if(!haSvc.isMaster(dp))
				continue;
			
			for (LyncServerDTO server : servers) {
				IpAddress serverIP = IpAddress.valueOf(server.getIpAddress());
				// Servers whose address yields null are skipped and the rest still go through.
				if (null == serverIP)
					continue;

				// configure static entries to/from access.
				configureServerTrafficToControlPriority(dp, serverIP, true);
				// configure reverse route
				configureServerTrafficToControlPriority(dp, serverIP, false);
			}
		}
	}
	
	
	/**
	 * A null dpId means all datapaths. A null assignedVlans means the current edge VLANs from
	 * settings.
	 */
	private void addVlanNoBEEntries(DataPathId dpId, String assignedVlans, boolean status) {
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		String vlans = assignedVlans;
		
		// The local cache is cleared before any early return, so a missing controller still leaves
		// it empty. The distributed cache is not touched here.
		if (null != edgeVlanForwardingCache)
			edgeVlanForwardingCache.clear();
		
		HardphoneVlans edgeClassVlans = null;

		if (null == controllerService) {
			return;
		}
		// if assignedVlans is null, it means we want to add all
		if (null == vlans) {
			try {
				vlans = settingsService.getSettings(false).getEdgeClassifyingVlans();
			} catch (Exception e) {
				LOGGER.error("EdgeClassifyingVlans Exception caught {}",e.getMessage());
				return;
			}
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		//get the vlans list
		if (null != vlans) {
			edgeClassVlans = HardphoneVlans.valueOf(vlans);
			// write the cross product
			for (DataPathId dp : datapaths) {
				
				if(!haSvc.isMaster(dp))
					continue;
				
				Collection<Integer> edgeVlans = edgeClassVlans.getAll();
				for (Integer vlan : edgeVlans) {
					// status is passed through unchanged. It is true for settings changes and
					// false for ownership and lifecycle events.
					configureEdgeVLANForwardNoBE(dp, VId.valueOf(vlan), status);
				}
			}
		}
	}
	
	/**
	 * Unlike the edge variant, this does not clear its local cache first.
	 */
	private void addHardphoneVlanNoBEEntries(DataPathId dpId, String assignedVlans, boolean status) {
		Set<DataPathId> datapaths = new TreeSet<DataPathId>();
		String vlans = assignedVlans;
		HardphoneVlans hardPhoneVlans = null;

		if (null == controllerService) {
			return;
		}
		// if assignedVlans is null, it means we want to add all
		if (null == vlans) {
			try {
				vlans = settingsService.getSettings(false).getHardphoneVlans();
			} catch (Exception e) {
				LOGGER.error("HardphoneVlans Exception caught {}",e.getMessage());
				return;
			}
		}

		// determine datapaths
		if (null != dpId) {
			datapaths.add(dpId);
		} else {
			Set<DataPathInfo> dpInfos = controllerService.getAllDataPathInfo();
			for (DataPathInfo dpInfo : dpInfos) {
				datapaths.add(dpInfo.dpid());
			}
		}

		// determine vlans
		if (null != vlans) {
			hardPhoneVlans = HardphoneVlans.valueOf(vlans);
			// write the cross product
			for (DataPathId dp : datapaths) {
				
				if(!haSvc.isMaster(dp))
					continue;
				
				Collection<Integer> hpVlans = hardPhoneVlans.getAll();
				for (Integer vlan : hpVlans) {
					configureHardphoneVLANForwardNoBE(dp, VId.valueOf(vlan), status);
				}
			}
		}
	}
	
	public void ownerChanged(final DeviceOwnerEvent dataPathEvent)
	{
		// Runs the event on the executor so the ownership callback returns at once.
		deviceOwnerListenerService.execute(new Runnable() {
		    @Override
		    public void run() {
		    	processDeviceOwnerEvent(dataPathEvent);
		    }
		});
		
	}
	/*
	 * When our device owner set of devices change, then we need to add the
	 * static entries
	 */
	private void processDeviceOwnerEvent(DeviceOwnerEvent dataPathEvent){

		DataPathId dpid = dataPathEvent.dataPathId();
		IpAddress ipAddr = dataPathEvent.deviceIp();
		// An event without a device IP logs an empty address.
		String ip = "";
		
		if(ipAddr !=null){
			ip=ipAddr.toString();
		}
		
		
		// Without a datapath id there is nothing to configure, so the event is dropped after
		// logging.
		if(dpid==null){
			LOGGER.error("DataPathId is NULL returned from infrastructure device owner event type {}", dataPathEvent.type());
			return;
		}
		switch(dataPathEvent.type()){
		case OWNERSHIP_ACQUIRED:
				//Write static control traffic entries for the device
				LOGGER.info("[QoS] Device ownership acquired {} ", dpid);
				EventLogUtils.logInfoEvent(String.format(SWITCH_ADDED_TEMPLATE, dpid, ip), EventLogArea.LYNCSERVICE,false);
				// Order on acquire: control entries, then VLAN entries, then static QoS flows.
				addServerControlEntries(dpid, null);
				//add Vlan
				addVLANConfig(dpid);
				
				addStaticQosFlows(dpid);
				break;
	        case OWNERSHIP_LOST:
	        	LOGGER.info("[QoS] Device ownership lost {} ", dpid);
	        	EventLogUtils.logWarnEvent(String.format(SWITCH_DELETED_TEMPLATE, dpid, ip), EventLogArea.LYNCSERVICE,false);
	        	deleteDpidFromAllStaticQosPolicies(dpid);
	        	removeVLANEdge(dpid);			
		// OWNERSHIP_LOST runs into default, which only breaks.
		default:
			break;
		}
		
	}

	/**
	 * Each VLAN setting is read on its own, so a failure reading one does not stop the other from
	 * being applied.
	 */
	private void addVLANConfig(DataPathId dpId) {
		String edgeVlans =  null;
		String harphoneVlans=null;
		  
		try
		{
		 edgeVlans = settingsService.getSettings(false).getEdgeClassifyingVlans();
		}
		catch(Exception e)
		{
		  LOGGER.error("EdgeClassifyingVlans Exception caught {}",e.getMessage());
		}
		
		try
		{
		   harphoneVlans = settingsService.getSettings(false).getHardphoneVlans();
		}
		catch(Exception e)
		{
		    LOGGER.error("HardphoneVlans Exception caught {}",e.getMessage());
		          
		}
		if (null != dpId &&  null != edgeVlans)
			addVlanNoBEEntries(dpId,edgeVlans,false);
		
		if (null != dpId &&  null != harphoneVlans)
			addHardphoneVlanNoBEEntries(dpId,harphoneVlans,false);
		
	}
	
	private void removeVLANEdge(DataPathId dpId)
	{
		DataPathInfo dpInfo=null;
		String edgeVlans=null;
		String hardphoneVlans=null;
		if (null != controllerService) {
			// All three reads share one try block. If the datapath lookup throws, the settings are
			// never read and nothing is removed.
			try{
				dpInfo=controllerService.getDataPathInfo(dpId);
				edgeVlans =  settingsService.getSettings(false).getEdgeClassifyingVlans();
				hardphoneVlans = settingsService.getSettings(false).getHardphoneVlans();
			}catch(NotFoundException e){
			    LOGGER.warn("removeVLANEdge - NotFoundException: {}", e.getMessage());
			}
			catch(Exception e)
			{
				LOGGER.warn("removeVLANEdge - exption: {}", e.getMessage());
			}
			if (null != dpInfo &&  null != edgeVlans){
				deleteVlanNoBEEntries(dpInfo,edgeVlans);
			}
			if (null != dpInfo &&  null != hardphoneVlans){
				deleteHardphoneNoBEEntries(dpInfo,hardphoneVlans);
			}
		}
	}
	 
 
	
	public void handleAppEvent(ApplicationEventType eventType, Application app) {
		
		// Events for other applications are ignored. The id comparison is case-insensitive.
		if(!app.id().equalsIgnoreCase("com.hp.lyncqos"))
			return;

		switch (eventType) {
		case DISABLING:
			// On DISABLING, delete all static entries for all Datapaths
			deleteHardphoneNoBEEntries(null, null);
			deleteVlanNoBEEntries(null, null);
			deleteStaticEntries(null);
			deleteStaticQosFlows();
			EventLogUtils.logWarnEvent(String.format("Service disabled: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			break;

		// INSTALLING adds control and VLAN entries but not static QoS flows. STARTED adds those as
		// well.
		case INSTALLING:
			LOGGER.warn("[QoS] App is being installed");
			addServerControlEntries(null, null);
			addVlanNoBEEntries(null, null, false);
			addHardphoneVlanNoBEEntries(null, null, false);
			break;
		case STARTED:
			EventLogUtils.logInfoEvent(String.format("Service started: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			addServerControlEntries(null, null);
			addVlanNoBEEntries(null, null, false);
			addHardphoneVlanNoBEEntries(null, null, false);
			addStaticQosFlows(null);
			break;
		// Stopping only logs, so entries already on the switches remain.
		case STOPPED:
			LOGGER.warn("[QoS] App has been stopped");
			break;
		case UNINSTALLING:
			// delete all static entries from all Datapaths
			LOGGER.warn("[QoS] App is uninstalling");
			// Uninstall also runs deleteFlowsOnUninstall, which DISABLING does not.
			deleteVlanNoBEEntries(null, null);
			deleteHardphoneNoBEEntries(null, null);
			deleteStaticEntries(null);
			deleteFlowsOnUninstall();
			deleteStaticQosFlows();
			break;
		// UPGRADING removes control entries and static QoS flows but leaves the VLAN entries in
		// place.
		case UPGRADING:
			deleteStaticEntries(null);
			deleteStaticQosFlows();
			EventLogUtils.logWarnEvent(String.format("Service upgrading: %s", "Aruba Optimizer App"),EventLogArea.LYNCSERVICE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleLyncServerEvent(LyncServerEvent evt, String ipAddress) {
		// The DTO carries only the IP address, which is the only server field
		// addServerControlEntries reads.
		LyncServerDTO server = new LyncServerDTO();
		server.setIpAddress(ipAddress);
		// On add, create the appropriate controls entries
		switch (evt) {
		case ADDED:
			addServerControlEntries(null, server);
			break;
		case REMOVED:
			deleteStaticEntries(server);
			break;
		default:
			break;
		}

	}

	@Override
	public void handleSettingsEvent(SettingsEvent evt, String param) {
		 	// true marks settings-driven re-adds, as opposed to the false used for ownership and
		 	// lifecycle adds.
		 	boolean status = true;
		 	
			switch (evt) {
			case EDGE_VLANS_CHANGED:
				//we want to delete all edge vlans first and re-add the config
				deleteVlanNoBEEntries(null, null);
				addVlanNoBEEntries(null, param, status);
				break;
			case HARD_PHONE_VLANS_CHANGED:
				deleteHardphoneNoBEEntries(null, null);
				addHardphoneVlanNoBEEntries(null, param, status);
				break;
			default:
				break;
			}
		

	}
	/**
	 * fromMatchToFlowDTO attempts to transform an Of match to an FlowDTO model
	 * object, it will not describe all matchfields in the existing flow, but it
	 * will make a best attempt to describe a flow that the field represents
	 * 
	 * @param match
	 *            - OF lib match of the flow
	 * @return A FlowDTO that represents this flow
	 */
	@Override
	public FlowDTO fromMatchToFlowDTO(Match match) {

		FlowDTO dto = new FlowDTO();
		MFieldBasicPort bp = null;
		MFieldBasicIp ip = null;

		for (MatchField field : match.getMatchFields()) {

			// Only IPv4 addresses and TCP/UDP ports are copied. Other fields are skipped, so an
			// IPv6 match yields null IPs.
			OxmBasicFieldType type = (OxmBasicFieldType) field.getFieldType();

			switch (type) {
			case IPV4_SRC:
				ip = (MFieldBasicIp) field;
				dto.setSourceIp(ip.getIpAddress().toString());
				break;

			case IPV4_DST:

				ip = (MFieldBasicIp) field;
				dto.setDestinationIp(ip.getIpAddress().toString());
				break;

			case TCP_SRC:
				// The protocol is set by whichever port field is read last.
				dto.setProtocol("TCP-PASS");
				bp = (MFieldBasicPort) field;
				dto.setSourcePort(bp.getPort().toInt());
				break;

			case TCP_DST:
				dto.setProtocol("TCP-PASS");
				bp = (MFieldBasicPort) field;
				dto.setDestinationPort(bp.getPort().toInt());
				break;

			case UDP_SRC:
				dto.setProtocol("UDP");
				bp = (MFieldBasicPort) field;
				dto.setSourcePort(bp.getPort().toInt());
				break;

			case UDP_DST:
				dto.setProtocol("UDP");
				bp = (MFieldBasicPort) field;
				dto.setDestinationPort(bp.getPort().toInt());
				break;

			default:
				break;
			}

		}
		return dto;

	}

	/**
	 * setDSCPValues remembers the given DSCP values per media type; when the
	 * control values change, the control entries are pushed again
	 * 
	 * @param dscp
	 *            - this value contains a medium type, vlan pcp value and dscp
	 *            value associated with that medium type.
	 * 
	 */
	@Override
	public void setDSCPValues(DscpDTO dscp) {

		if (dscp == null)
			return;

		// On the first value for a media type there is no previous entry. The compare below then
		// sees a change.
		DscpDTO prevDSCP = previousDSCPValues.get(dscp.getMediaType().getValue());

		Integer previousValue = null, previousVlanPcp = null;

		if (prevDSCP != null) {

			previousValue = prevDSCP.getDscpValue();
			previousVlanPcp = prevDSCP.getVlanPcp();

		}

		Integer value = dscp.getDscpValue();
		Integer vlanPcp = dscp.getVlanPcp();

		SessionMediaType mediaType = dscp.getMediaType();

		// A change in either the DSCP value or the VLAN PCP counts as a change.
		if (!value.equals(previousValue) || !vlanPcp.equals(previousVlanPcp)) {
			switch (mediaType) {

			// if media type is control, repush control entries
			case CONTROL:

				previousDSCPValues.put(mediaType.getValue(), dscp);
				// Control entries are re-pushed for all datapaths and all servers.
				addServerControlEntries(null, null);
				break;

			case BEST_EFFORT:
				previousDSCPValues.put(mediaType.getValue(), dscp);
				break;

			default:
				break;
			}

		}
		 
	}
	
	
	/**
	 * getSessionIdByMatch uses the IP and port fields of a passed in match
	 * to find the session ID of the cached flow on the same datapath
	 * 
	 * @param match
	 *            - the match passed in from the flowRemoved stream
	 * @param dpid
	 *            - the datapath of the flow
	 * 
	 * @return return the session ID associated with this match
	 */

	@Override
	public String getSessionIdByMatch(Match match, DataPathId dpid) {

		if (null == match)
			return null;
		
		// Preempted flows are not reported as session ends.
		if(checkIfPreempted(match)){
			LOGGER.info("CAC Preempt flow match found. Ignore for Session termination......");
			return null;
		}

		FlowDTO flow = fromMatchToFlowDTO(match);
		// The first cached entry that matches wins. The order depends on the map's iteration.
		Set<String> keys = policyMatchFields.keySet();
		for (String key : keys) {
			Pair<DataPathId, Match> pairMap = policyMatchFields.get(key);
			if (pairMap != null) {
				DataPathId cachedDpid = pairMap.getFirst();
				Match cachedMatch = pairMap.getSecond();
				FlowDTO flowCached = fromMatchToFlowDTO(cachedMatch); 

				// A cached entry with a null datapath matches any datapath.
				if (cachedDpid != null && !cachedDpid.equals(dpid))
					continue;

				// All four address and port fields must be present and equal. Protocol is not
				// compared, and a match with only IPs never hits.
				if (flow.getSourceIp() != null && flow.getSourceIp().equals(flowCached.getSourceIp())
						&& flow.getDestinationIp() != null
						&& flow.getDestinationIp().equals(flowCached.getDestinationIp())
						&& flow.getSourcePort() != null && flow.getSourcePort().equals(flowCached.getSourcePort())
						&& flow.getDestinationPort() != null
						&& flow.getDestinationPort().equals(flowCached.getDestinationPort())) {
					// this is the session_id to return
					key = key.replaceAll("_REVERSE", "");
					key = key.replaceAll(dpid.toString(), "");

					LOGGER.info("getSessionIdByMatch:: session id {}", key);
					return key.trim();
				}

			}

		}

		return null;
	}
	
}
