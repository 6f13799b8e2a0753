package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.hp.lyncqos.api.BEReasonsService;
import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.CACService;
import com.hp.lyncqos.api.EventLogService;
import com.hp.lyncqos.api.GatewayRegistrationService;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncQoeAlarmService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.api.LyncServerRegistrationService;
import com.hp.lyncqos.api.LyncSessionService;
import com.hp.lyncqos.api.LyncTopologyService;
import com.hp.lyncqos.api.ParserService;
import com.hp.lyncqos.api.QoeMetricsService;
import com.hp.lyncqos.api.QosService;
import com.hp.lyncqos.api.SessionService;
import com.hp.lyncqos.api.SettingsService;
import com.hp.lyncqos.api.StaticQosService;
import com.hp.lyncqos.api.UserGroupService;
import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.lyncqos.api.reports.ReportService;
import com.hp.lyncqos.api.reports.TopTenSwitchesProblemService;
import com.hp.lyncqos.bl.ha.LyncHAManager;
import com.hp.lyncqos.rs.DocProvider;
import com.hp.lyncqos.ui.UIExtension;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.sdn.teamcs.TeamControllerService;
import com.hp.sdn.tvue.TopologyViewerService;
import com.hp.sdn.ui.misc.SelfRegisteringUIExtension;

/** The REST classes find their services, and the REST docs and UI register with the controller. */
public class RegistrationTest {

    /** Every class the REST resources of rs and ui look up with get(X.class). */
    private static final Class<?>[] USED_BY_REST = {
        AppService.class, BEReasonsService.class, CACBandwidthService.class, CACService.class,
        ControllerService.class, DeviceService.class, EventLogService.class, GatewayRegistrationService.class,
        LdapProfileService.class, LocationBWQosService.class, LyncHAService.class, LyncQoeAlarmService.class,
        LyncSDNManagerRegistrationService.class, LyncServerRegistrationService.class, LyncSessionService.class,
        LyncTopologyService.class, ParserService.class, QoeMetricsService.class, QosService.class,
        ReportService.class, SessionService.class, SettingsService.class, StaticQosService.class,
        TeamControllerService.class, TopTenSwitchesProblemService.class, TopologyViewerService.class,
        UserGroupService.class, VegaLicensingService.class, VegaNetworkService.class };

    @Test
    public void everyServiceTheRestClassesUseIsInTheLocatorAlsoAfterAnUpgrade() throws Exception {
        Program.get();
        for (Class<?> type : USED_BY_REST)
            assertNotNull(type.getName(), ServiceLocator.INSTANCE.get(type));
        assertSame(Program.get().component(LyncHAManager.class), ServiceLocator.INSTANCE.get(LyncHAService.class));

        // The upgraded app's services replace the old ones.
        Object old = Program.get().component(LyncHAManager.class);
        assertEquals(204, Program.http("POST", "/standin/app/upgrade", null).status);
        for (Class<?> type : USED_BY_REST)
            assertNotNull(type.getName(), ServiceLocator.INSTANCE.get(type));
        assertNotSame(old, Program.get().component(LyncHAManager.class));
        assertSame(Program.get().component(LyncHAManager.class), ServiceLocator.INSTANCE.get(LyncHAService.class));
    }

    @Test
    public void restDocsAndUiExtensionRegisterWithTheController() throws Exception {
        DocProvider docs = (DocProvider) Program.get().component(DocProvider.class);
        assertNotNull(docs);
        assertSame(docs, SelfRegisteringRSDocProvider.registered("lyncqos"));
        UIExtension ui = (UIExtension) Program.get().component(UIExtension.class);
        assertNotNull(ui);
        assertSame(ui, SelfRegisteringUIExtension.registered("lyncqos"));
    }
}
