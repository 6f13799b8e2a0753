package standin.controller;

import static org.junit.Assert.assertEquals;
import static standin.controller.CallBackgroundLocationCacTest.deleteLocations;
import static standin.controller.CallBackgroundLocationCacTest.location;
import static standin.controller.CallBackgroundLocationCacTest.used;
import static standin.controller.CallIntakeTest.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.hp.lyncqos.bl.CACManager;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

/**
 * CACBandwidthManager's corrector, which the leader runs one minute after the start and
 * then every 180 minutes, recomputes the used bandwidth of each location from the active calls,
 * as GET locationOverview shows it (Mbit/s of audio, video, application sharing); the test waits
 * for that first run. The same rebuild runs when the app starts. Each test's call runs between
 * two locations of its own, on addresses of no switch.
 */
public class CallBackgroundCacCorrectorTest {

    private static final String LOCATION_PREFIX = "cbgk-";
    private static final String ONE_CALL = "0.064/0.0/0.0";

    private final String run = Long.toString(System.nanoTime(), 36);
    private final String id = "cbgk" + run;
    private final String net = "." + (System.nanoTime() / 1000 % 250) + ".";
    private final String callerIp = "172.26" + net + "10";
    private final String calleeIp = "172.27" + net + "10";
    private final String caller = LOCATION_PREFIX + "a" + run;
    private final String callee = LOCATION_PREFIX + "b" + run;

    @Before
    public void setUp() throws Exception {
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        deleteLocations(LOCATION_PREFIX);
    }

    @After
    public void tearDown() throws Exception {
        post(end(id));
        deleteLocations(LOCATION_PREFIX);
        Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
    }

    @Test
    public void correctorRecomputesTheUsedBandwidthOfALocationFromTheActiveCalls() throws Exception {
        startAndBook();
        // And a booking no active call accounts for, as a call whose end never came leaves it.
        cac().consumeBandwidth(IpAddress.valueOf(callerIp), IpAddress.valueOf(calleeIp), SessionMediaType.AUDIO, 1000000,
                "cbgkgone" + run + "_audio");
        assertEquals("1.064/0.0/0.0", used(caller));
        assertEquals(ONE_CALL, used(callee));

        // The corrector's first run comes one minute after the program started.
        await(() -> ONE_CALL.equals(used(caller)), 90000);
        assertEquals(ONE_CALL, used(callee));
    }

    @Test
    public void aRestartedAppRebuildsTheUsedBandwidthOfItsLocationsFromTheActiveCalls() throws Exception {
        startAndBook();

        assertEquals(204, Program.http("POST", "/standin/app/upgrade", null).status);
        assertEquals(ONE_CALL, used(caller));
        assertEquals(ONE_CALL, used(callee));
    }

    /**
     * Two locations of this test, a call between them and the bookings NetworkManager.pushFlow
     * makes once the call is admitted: on the ingress switch for the caller's side, on the egress
     * switch for the callee's.
     */
    private void startAndBook() throws Exception {
        location("POST", caller, "{\"ipaddress\":\"172.26" + net + "0\",\"mask\":24}");
        location("POST", callee, "{\"ipaddress\":\"172.27" + net + "0\",\"mask\":24}");
        post(start(id, "ka" + id, callerIp, 56020, "kb" + id, calleeIp, 56040));
        flowRows(id);
        IpAddress from = IpAddress.valueOf(callerIp);
        IpAddress to = IpAddress.valueOf(calleeIp);
        cac().consumeBandwidth(from, to, SessionMediaType.AUDIO, 64000, id + "_audio");
        cac().consumeBandwidth(to, from, SessionMediaType.AUDIO, 64000, id + "_audio");
    }

    private static CACManager cac() throws Exception {
        return (CACManager) Program.get().component(CACManager.class);
    }
}
