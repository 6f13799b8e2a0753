// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.rs.misc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of services, keyed by the class they are registered under. REST resources find their
 * services here.
 */
public final class ServiceLocator {

    public static final ServiceLocator INSTANCE = new ServiceLocator();

    private final ConcurrentMap<Class<?>, List<Object>> services = new ConcurrentHashMap<>();

    private ServiceLocator() {
    }

    /**
     * Registers a service under a class. Several services may be registered under the same
     * class; lookups give the earliest one still registered.
     *
     * @param properties the service's properties (not used for lookup)
     */
    public <T> void register(Class<T> serviceClass, T service, Map<String, Object> properties) {
        List<Object> list = services.get(serviceClass);
        if (list == null) {
            List<Object> created = new CopyOnWriteArrayList<>();
            list = services.putIfAbsent(serviceClass, created);
            if (list == null) {
                list = created;
            }
        }
        list.add(service);
    }

    /**
     * Removes a service registered under the class.
     */
    public <T> void unregister(Class<T> serviceClass, T service) {
        List<Object> list = services.get(serviceClass);
        if (list != null) {
            list.remove(service);
        }
    }

    /**
     * @param properties properties the service must have (not used by this registry)
     * @return the service registered under the class, or null if there is none
     */
    public <T> T get(Class<T> serviceClass, ServiceProperty... properties) {
        List<Object> list = services.get(serviceClass);
        if (list == null) {
            return null;
        }
        Iterator<Object> it = list.iterator();
        return it.hasNext() ? serviceClass.cast(it.next()) : null;
    }
}
