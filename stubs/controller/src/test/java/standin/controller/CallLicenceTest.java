package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static standin.controller.CallIntakeTest.*;

import org.junit.AfterClass;
import org.junit.Test;

import com.hp.sdn.adm.license.LicenseMetric;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.MetricQtyFinder;

/**
 * The concurrent users (distinct caller and callee URIs of running calls) are counted for
 * the licence; license/usercount and the product's metric report them, license/licenseqty the
 * licensed quantity, which the refusing licence stand-in keeps at 0.
 */
public class CallLicenceTest {

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void theConcurrentUserCountRisesAndFallsWithCalls() throws Exception {
        registerSender();
        String a = newCallId("licA");
        String b = newCallId("licB");
        String lara = "lara-" + a;
        int users = userCount();
        MetricQtyFinder metric = null;
        for (LicenseProduct product : Program.get().host().licenses().products()) {
            if (product.id() == 3) {
                LicenseMetric m = product.getProductMetrics().get(0);
                assertEquals(6, m.id());
                assertEquals("Maximum Concurrent Users", m.name());
                metric = (MetricQtyFinder) m;
            }
        }
        assertNotNull("product 3 registered with the licence service", metric);

        post(start(a, lara, "10.0.1.10", 55020, "mike-" + a, "10.0.2.10", 55040));
        await(() -> userCount() == users + 2);
        post(start(b, lara, "10.0.1.11", 55060, "nina-" + b, "10.0.2.11", 55080));
        await(() -> userCount() == users + 3);
        assertEquals(users + 3, metric.getMetricQtyTeam());

        post(end(a));
        await(() -> userCount() == users + 2);
        post(end(b));
        await(() -> userCount() == users);
        assertEquals(users, metric.getMetricQtyTeam());
        assertEquals("0", Program.call("GET", "license/licenseqty", null).body.trim());
    }
}
