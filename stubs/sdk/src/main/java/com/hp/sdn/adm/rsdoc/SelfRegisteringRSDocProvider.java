// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.rsdoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a component that provides the REST documentation of an application.
 */
public abstract class SelfRegisteringRSDocProvider {

    protected final String name;
    protected final String path;
    protected final ClassLoader classLoader;

    /**
     * @param name        the documentation's name
     * @param path        where the documentation resources are, relative to the class loader
     * @param classLoader the loader that finds them
     */
    protected SelfRegisteringRSDocProvider(String name, String path, ClassLoader classLoader) {
        this.name = name;
        this.path = path;
        this.classLoader = classLoader;
    }

    /** The documentation registered with the controller, by name (the host keeps it). */
    private static final Map<String, SelfRegisteringRSDocProvider> REGISTERED = new ConcurrentHashMap<>();

    /** On activation, registers the documentation with the controller. */
    protected void activate() {
        REGISTERED.put(name, this);
    }

    /** On deactivation, withdraws it. */
    protected void deactivate() {
        REGISTERED.remove(name, this);
    }

    /** The documentation registered under the name, or null. */
    public static SelfRegisteringRSDocProvider registered(String name) {
        return REGISTERED.get(name);
    }
}
