// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.ui.misc;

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
}
