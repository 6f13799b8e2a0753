// Part of the stand-in for the SDN controller (not the real one): the controller's data store
// services, which the app only waits for.
package standin.controller.services;

import com.hp.util.persistence.cassandra.DataStoreContext;

public class InMemoryDataStoreService implements com.hp.util.dao.DataStoreService,
        com.hp.util.persistence.DataStoreService<DataStoreContext> {

    InMemoryDataStoreService() {
    }
}
