// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.ui.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a component that adds an application's views to the controller's user interface.
 */
public abstract class SelfRegisteringUIExtension {

    protected final String id;
    protected final String resourcePath;
    protected final Class<?> owner;

    /**
     * @param id           the extension's id
     * @param resourcePath where the UI resources are, relative to the owner's class loader
     * @param owner        the class whose loader finds them
     */
    protected SelfRegisteringUIExtension(String id, String resourcePath, Class<?> owner) {
        this.id = id;
        this.resourcePath = resourcePath;
        this.owner = owner;
    }

    /** The extensions registered with the controller's user interface, by id (the host keeps them). */
    private static final Map<String, SelfRegisteringUIExtension> REGISTERED = new ConcurrentHashMap<>();

    /** On activation, registers the extension with the controller's user interface. */
    protected void activate() {
        REGISTERED.put(id, this);
    }

    /** On deactivation, withdraws it. */
    protected void deactivate() {
        REGISTERED.remove(id, this);
    }

    /** The extension registered under the id, or null. */
    public static SelfRegisteringUIExtension registered(String id) {
        return REGISTERED.get(id);
    }
}
