package com.hp.lyncqos.bl;

/**
 * Center point for this OSGi application bundle.
 *
 */
public class AppLyncQos {

    /**
     * ID of the application bundle.
     */
    public static final String APP_LYNCQOS_ID = "com.hp.lyncqos";

}
