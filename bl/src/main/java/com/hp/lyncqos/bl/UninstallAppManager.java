/*
 * Provides the uninstall service by handing table removal to the query service when that reference
 * is bound. If the reference is unbound, the call does nothing.
 */
package com.hp.lyncqos.bl;

import com.hp.lyncqos.api.UninstallAppService;
import com.hp.lyncqos.dao.api.UninstallAppQueryService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

@Component (enabled = true)
@Service
public class UninstallAppManager implements UninstallAppService {

    // Volatile because the dynamic reference can be rebound or cleared on another thread.
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile UninstallAppQueryService uninstalAppQueryService;
    /**
     * Delete cassandra tables.
     */
    @Override
    public void dropAllCassandraTables() {
        // Null when the query service has been unbound; the drop is then skipped with no error.
        if (uninstalAppQueryService != null) {
            uninstalAppQueryService.dropCassandraTables();
        }
    }
    protected void setUninstalAppQueryService(UninstallAppQueryService uninstalAppQueryService) {
        this.uninstalAppQueryService = uninstalAppQueryService;
    }

    protected void bindUninstalAppQueryService(UninstallAppQueryService uninstalAppQueryService) {
        this.uninstalAppQueryService = uninstalAppQueryService;
    }

    // Clears only when the departing instance is the one held.
    protected void unbindUninstalAppQueryService(UninstallAppQueryService service) {
        if (this.uninstalAppQueryService == service) {
            this.uninstalAppQueryService = null;
        }
    }
}
