// Part of the stand-in for the SDN controller (not the real one): the licence server. It always
// refuses: products may register, but nothing is ever licensed.
package standin.controller.services;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.hp.sdn.adm.license.LicenseComplianceService;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.LicenseService;

public class RefusingLicenseService implements LicenseService, LicenseComplianceService {

    private final Set<LicenseProduct> products = new CopyOnWriteArraySet<LicenseProduct>();

    RefusingLicenseService() {
    }

    @Override
    public void registerProduct(LicenseProduct product) {
        products.add(product);
    }

    @Override
    public void unRegisterProduct(LicenseProduct product) {
        products.remove(product);
    }

    /** The products registered (a test hook). */
    public Set<LicenseProduct> products() {
        return products;
    }

    /** No licence is ever granted: 0. */
    @Override
    public int getLicensedQty(short productId, short metricId) {
        return 0;
    }

    /** No licence is ever granted: false. */
    @Override
    public boolean isLicensed(short productId) {
        return false;
    }
}
