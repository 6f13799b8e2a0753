/*
 * Bridges the OSGi service registry into the shared ServiceLocator. The Felix SCR annotations
 * below declare one dynamic reference per service interface, and for each one the component
 * runtime calls the matching bind method when a provider appears and the unbind method when it
 * leaves. Every bind method passes the service object and its registration properties to
 * ServiceLocator.INSTANCE, keyed by the interface class, and the matching unbind removes it under
 * the same key. Because the component is immediate, it activates as soon as its references are
 * satisfied, which happens once at least one DataStoreService is present, the only mandatory
 * reference.
 */
package com.hp.lyncqos.rs;

import com.hp.lyncqos.api.BEReasonsService;
import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.DaemonService;
import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.api.LyncSDNManagerMonitorService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.api.LyncServerMonitorService;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.api.MeterService;
import com.hp.lyncqos.api.ParserService;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.api.SessionService;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.api.UninstallAppService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.api.reports.ReportService;
import com.hp.lyncqos.api.reports.TopTenSwitchesProblemService;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;

/**
 * A helper class that holds the list of all service references.
 */
//@formatter:off
@Component(immediate = true, specVersion = "1.1")
@References({
        // Each reference is DYNAMIC, so providers are bound and unbound while the component stays
        // active instead of forcing it to be recreated. Each is also MULTIPLE, so several
        // providers of one interface may be bound at once, and each gets its own bind call. The
        // SCR plugin derives the callback names from the name attribute as bind<name> and
        // unbind<name>, so renaming a reference without renaming its two methods leaves the
        // callbacks unmatched.
        @Reference(name = "VegaLicensingService", referenceInterface = VegaLicensingService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "ParserService", referenceInterface = ParserService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncSessionService", referenceInterface = LyncSessionService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "QosService", referenceInterface = QosService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncSDNManagerRegistrationService", referenceInterface = LyncSDNManagerRegistrationService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncServerRegistrationService", referenceInterface = LyncServerRegistrationService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "VegaNetworkService", referenceInterface = VegaNetworkService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncSDNManagerMonitorService", referenceInterface = LyncSDNManagerMonitorService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncServerMonitorService", referenceInterface = LyncServerMonitorService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "SettingsService", referenceInterface = SettingsService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "QoeMetricsService", referenceInterface = QoeMetricsService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "GatewayRegistrationService", referenceInterface = GatewayRegistrationService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "DaemonService", referenceInterface = DaemonService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "EventLogService", referenceInterface = EventLogService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "UninstallAppService", referenceInterface = UninstallAppService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "MeterService", referenceInterface = MeterService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncTopologyService", referenceInterface = LyncTopologyService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "ControllerService", referenceInterface = ControllerService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "CoordinationService", referenceInterface = CoordinationService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "SystemInformationService", referenceInterface = SystemInformationService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "DeviceOwnerService", referenceInterface = DeviceOwnerService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncHAService", referenceInterface = LyncHAService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "ServiceRest", referenceInterface = ServiceRest.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LdapProfileService", referenceInterface = LdapProfileService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "DataStoreService", referenceInterface = DataStoreService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_MULTIPLE),
        @Reference(name = "UserGroupService", referenceInterface = UserGroupService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "StaticQosService", referenceInterface = StaticQosService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LyncQoeAlarmService", referenceInterface = LyncQoeAlarmService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "LocationBWQosService", referenceInterface = LocationBWQosService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "CACBandwidthService", referenceInterface = CACBandwidthService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "CACService", referenceInterface = CACService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "ReportService", referenceInterface = ReportService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "TopTenSwitchesProblemService", referenceInterface = TopTenSwitchesProblemService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "BEReasonsService", referenceInterface = BEReasonsService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE),
        @Reference(name = "SessionMessageHandler", referenceInterface = SessionService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE) })
//@formatter:on
public class ServiceAssistant {
    // A shared singleton, so whatever these callbacks register is visible to any other code that
    // reads ServiceLocator.INSTANCE, not only to this component.
    private ServiceLocator sl = ServiceLocator.INSTANCE;
    
    // Registers under the interface class rather than the implementation class, so lookups by
    // QoeMetricsService.class find the provider. The properties map holds the provider's service
    // properties; the runtime can pass it as a second bind argument because of the DS 1.1 spec
    // version declared above.
    protected void bindQoeMetricsService(QoeMetricsService s, Map<String, Object> properties) {
        sl.register(QoeMetricsService.class, s, properties);
    }
    // Unbind receives only the departing service object, and it passes that instance along with
    // the class key so the locator is told which of possibly several bound providers has gone.
    protected void unbindQoeMetricsService(QoeMetricsService s) {
        sl.unregister(QoeMetricsService.class, s);
    }
    
    // As in every pair here, the class literal given to register must be the same one given to
    // unregister; a different key in either method would leave an entry that is never removed.
    protected void bindLyncQoeAlarmService(LyncQoeAlarmService s, Map<String, Object> properties) {
        sl.register(LyncQoeAlarmService.class, s, properties);
    }
    protected void unbindLyncQoeAlarmService(LyncQoeAlarmService s) {
        sl.unregister(LyncQoeAlarmService.class, s);
    }

    // SessionResource.handleMessage fetches a ParserService to turn the posted text into session
    // messages. Because this reference is optional, nothing in this component guarantees that one
    // is bound when a request arrives.
    protected void bindParserService(ParserService s, Map<String, Object> properties) {
        sl.register(ParserService.class, s, properties);
    }
    protected void unbindParserService(ParserService s) {
        sl.unregister(ParserService.class, s);
    }

    // The methods appear in a different order from the annotation list, and that order is
    // irrelevant because the runtime matches callbacks by name, not by position.
    protected void bindLyncSessionService(LyncSessionService s, Map<String, Object> properties) {
        sl.register(LyncSessionService.class, s, properties);
    }
    protected void unbindLyncSessionService(LyncSessionService s) {
        sl.unregister(LyncSessionService.class, s);
    }

    protected void bindQosService(QosService s, Map<String, Object> properties) {
        sl.register(QosService.class, s, properties);
    }
    protected void unbindQosService(QosService s) {
        sl.unregister(QosService.class, s);
    }

    // A provider registered under several interfaces is bound once per matching reference, so it
    // may appear in the locator under more than one key.
    protected void bindVegaNetworkService(VegaNetworkService s, Map<String, Object> properties) {
        sl.register(VegaNetworkService.class, s, properties);
    }
    protected void unbindVegaNetworkService(VegaNetworkService s) {
        sl.unregister(VegaNetworkService.class, s);
    }

    // SessionResource looks up this type to check the sender's address against registered servers
    // before it accepts a session message.
    protected void bindLyncSDNManagerRegistrationService(LyncSDNManagerRegistrationService s, Map<String, Object> properties) {
        sl.register(LyncSDNManagerRegistrationService.class, s, properties);
    }
    // With DYNAMIC policy this can run while requests are being served, so the type may disappear
    // from the locator between two requests.
    protected void unbindLyncSDNManagerRegistrationService(LyncSDNManagerRegistrationService s) {
        sl.unregister(LyncSDNManagerRegistrationService.class, s);
    }

    protected void bindLyncServerRegistrationService(LyncServerRegistrationService s, Map<String, Object> properties) {
        sl.register(LyncServerRegistrationService.class, s, properties);
    }
    protected void unbindLyncServerRegistrationService(LyncServerRegistrationService s) {
        sl.unregister(LyncServerRegistrationService.class, s);
    }

    protected void bindLyncSDNManagerMonitorService(LyncSDNManagerMonitorService s, Map<String, Object> properties) {
        sl.register(LyncSDNManagerMonitorService.class, s, properties);
    }
    protected void unbindLyncSDNManagerMonitorService(LyncSDNManagerMonitorService s) {
        sl.unregister(LyncSDNManagerMonitorService.class, s);
    }

    // The monitor and registration services for the SDN manager and for the server are four
    // separate references, each with its own key, even though their names overlap.
    protected void bindLyncServerMonitorService(LyncServerMonitorService s, Map<String, Object> properties) {
        sl.register(LyncServerMonitorService.class, s, properties);
    }
    protected void unbindLyncServerMonitorService(LyncServerMonitorService s) {
        sl.unregister(LyncServerMonitorService.class, s);
    }

    // First in the annotation list but bound like the rest; the declaration order sets no binding
    // priority among the references.
    protected void bindVegaLicensingService(VegaLicensingService s, Map<String, Object> properties) {
        sl.register(VegaLicensingService.class, s, properties);
    }
    protected void unbindVegaLicensingService(VegaLicensingService s) {
        sl.unregister(VegaLicensingService.class, s);
    }

    // Settings are registered with their properties map like every other service, so any ranking
    // or filtering by property is left to the locator.
    protected void bindSettingsService(SettingsService s, Map<String, Object> properties) {
        sl.register(SettingsService.class, s, properties);
    }
    protected void unbindSettingsService(SettingsService s) {
        sl.unregister(SettingsService.class, s);
    }

    protected void bindGatewayRegistrationService(GatewayRegistrationService s, Map<String, Object> properties) {
        sl.register(GatewayRegistrationService.class, s, properties);
    }
    protected void unbindGatewayRegistrationService(GatewayRegistrationService s) {
        sl.unregister(GatewayRegistrationService.class, s);
    }

    protected void bindEventLogService(EventLogService s, Map<String, Object> properties) {
        sl.register(EventLogService.class, s, properties);
    }
    protected void unbindEventLogService(EventLogService s) {
        sl.unregister(EventLogService.class, s);
    }

    // Zero bound providers is a valid state for this and every other OPTIONAL_MULTIPLE reference,
    // and the component stays active in that case.
    protected void bindDaemonService(DaemonService s, Map<String, Object> properties) {
        sl.register(DaemonService.class, s, properties);
    }
    protected void unbindDaemonService(DaemonService s) {
        sl.unregister(DaemonService.class, s);
    }

    // Follows the same register and unregister pattern; there is no special handling for removing
    // the application here.
    protected void bindUninstallAppService(UninstallAppService s, Map<String, Object> properties) {
        sl.register(UninstallAppService.class, s, properties);
    }
    protected void unbindUninstallAppService(UninstallAppService s) {
        sl.unregister(UninstallAppService.class, s);
    }

    protected void bindMeterService(MeterService s, Map<String, Object> properties) {
        sl.register(MeterService.class, s, properties);
    }
    protected void unbindMeterService(MeterService s) {
        sl.unregister(MeterService.class, s);
    }

    // Topology providers are keyed by LyncTopologyService.class only, so several bound
    // implementations share a single key.
    protected void bindLyncTopologyService(LyncTopologyService s, Map<String, Object> properties) {
        sl.register(LyncTopologyService.class, s, properties);
    }
    protected void unbindLyncTopologyService(LyncTopologyService s) {
        sl.unregister(LyncTopologyService.class, s);
    }

    // Platform interfaces from other packages, such as the OpenFlow controller service, go through
    // the same mechanism and land in the same locator as the application's own interfaces.
    protected void bindControllerService(ControllerService s, Map<String, Object> properties) {
        sl.register(ControllerService.class, s, properties);
    }
    protected void unbindControllerService(ControllerService s) {
        sl.unregister(ControllerService.class, s);
    }
    
    // The coordination service, like the system information and device owner services below, is an
    // optional platform dependency here, so losing it does not deactivate this component.
    protected void bindCoordinationService(CoordinationService s, Map<String, Object> properties) {
        sl.register(CoordinationService.class, s, properties);
    }
    protected void unbindCoordinationService(CoordinationService s) {
        sl.unregister(CoordinationService.class, s);
    }

    protected void bindSystemInformationService(SystemInformationService s, Map<String, Object> properties) {
        sl.register(SystemInformationService.class, s, properties);
    }
    protected void unbindSystemInformationService(SystemInformationService s) {
        sl.unregister(SystemInformationService.class, s);
    }

    protected void bindDeviceOwnerService(DeviceOwnerService s, Map<String, Object> properties) {
        sl.register(DeviceOwnerService.class, s, properties);
    }
    protected void unbindDeviceOwnerService(DeviceOwnerService s) {
        sl.unregister(DeviceOwnerService.class, s);
    }
    
    // SessionResource obtains this type to decide whether a teamed node is LEADER before it
    // processes any message.
    protected void bindLyncHAService(LyncHAService s, Map<String, Object> properties) {
        sl.register(LyncHAService.class, s, properties);
    }
    protected void unbindLyncHAService(LyncHAService s) {
        sl.unregister(LyncHAService.class, s);
    }

    // ServiceRest comes from the platform's misc package, not from the application API, but it is
    // keyed by its interface class in the same way.
    protected void bindServiceRest(ServiceRest s, Map<String, Object> properties) {
        sl.register(ServiceRest.class, s, properties);
    }
    protected void unbindServiceRest(ServiceRest s) {
        sl.unregister(ServiceRest.class, s);
    }

    protected void bindLdapProfileService(LdapProfileService s, Map<String, Object> properties) {
        sl.register(LdapProfileService.class, s, properties);
    }
    protected void unbindLdapProfileService(LdapProfileService s) {
        sl.unregister(LdapProfileService.class, s);
    }

    // The user group service is registered under its own interface and is independent of the LDAP
    // profile reference above.
    protected void bindUserGroupService(UserGroupService s, Map<String, Object> properties) {
        sl.register(UserGroupService.class, s, properties);
    }
    protected void unbindUserGroupService(UserGroupService s) {
        sl.unregister(UserGroupService.class, s);
    }
    
    // This is the only MANDATORY_MULTIPLE reference, so the component cannot activate until at
    // least one data store is bound. The bind signature is narrowed to DataStoreContext, but the
    // key is the raw DataStoreService.class, so because of erasure lookups cannot tell stores
    // apart by type argument.
    protected void bindDataStoreService(DataStoreService<DataStoreContext> s, Map<String, Object> properties) {
    	sl.register(DataStoreService.class, s, properties);
	}

	// When the last DataStoreService leaves, the mandatory reference is no longer satisfied and
	// the runtime deactivates the component; in doing so it unbinds the other references, removing
	// their entries from the locator.
	protected void unbindDataStoreService(DataStoreService<DataStoreContext> s) {
		sl.unregister(DataStoreService.class, s);
	}
	
    // The static QoS, location bandwidth and CAC services each get a separate pair, so each can be
    // bound or withdrawn without touching the others.
    protected void bindStaticQosService(StaticQosService s, Map<String, Object> properties) {
        sl.register(StaticQosService.class, s, properties);
    }
    protected void unbindStaticQosService(StaticQosService s) {
        sl.unregister(StaticQosService.class, s);
    }
    
    protected void bindLocationBWQosService(LocationBWQosService s, Map<String, Object> properties) {
        sl.register(LocationBWQosService.class, s, properties);
    }

    protected void unbindLocationBWQosService(LocationBWQosService s) {
        sl.unregister(LocationBWQosService.class, s);
    }
    
    // CAC bandwidth and CAC are distinct interfaces with distinct keys; binding one does not make
    // the other available.
    protected void bindCACBandwidthService(CACBandwidthService s, Map<String, Object> properties) {
        sl.register(CACBandwidthService.class, s, properties);
    }

    protected void unbindCACBandwidthService(CACBandwidthService s) {
        sl.unregister(CACBandwidthService.class, s);
    }
    
    protected void bindCACService(CACService s, Map<String, Object> properties) {
        sl.register(CACService.class, s, properties);
    }

    protected void unbindCACService(CACService s) {
        sl.unregister(CACService.class, s);
    }
    
    // Registered like the other API services, with its properties forwarded unchanged.
    protected void bindBEReasonsService(BEReasonsService s, Map<String, Object> properties) {
        sl.register(BEReasonsService.class, s, properties);
    }

    protected void unbindBEReasonsService(BEReasonsService s) {
        sl.unregister(BEReasonsService.class, s);
    }
    
    
    // The report services come from the reports subpackage, but they are keyed in the same flat
    // way by interface class.
    protected void bindReportService(ReportService s, Map<String, Object> properties) {
        sl.register(ReportService.class, s, properties);
    }

    protected void unbindReportService(ReportService s) {
        sl.unregister(ReportService.class, s);
    }
    
    // The callback name must stay in step with the reference name TopTenSwitchesProblemService, as
    // the SCR plugin requires.
    protected void bindTopTenSwitchesProblemService(TopTenSwitchesProblemService s, Map<String, Object> properties) {
        sl.register(TopTenSwitchesProblemService.class, s, properties);
    }

    protected void unbindTopTenSwitchesProblemService(TopTenSwitchesProblemService s) {
        sl.unregister(TopTenSwitchesProblemService.class, s);
    }
    
    // The reference is named SessionMessageHandler, so the callback names follow that name rather
    // than the interface. Registration still uses SessionService.class, the type that
    // SessionResource fetches to process parsed messages.
    protected void bindSessionMessageHandler(SessionService s,
			Map<String, Object> properties) {
    	sl.register(SessionService.class, s, properties);
	}

	// The name must mirror bindSessionMessageHandler; the key is the same SessionService.class
	// used on bind.
	protected void unbindSessionMessageHandler(SessionService s) {
		sl.unregister(SessionService.class, s);
	}

}
