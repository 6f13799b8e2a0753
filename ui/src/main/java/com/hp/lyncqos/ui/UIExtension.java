/*
 * Passes a fixed identifier, a resource path and its own class to the superclass constructor, as a
 * component.
 */
package com.hp.lyncqos.ui;

import com.hp.sdn.ui.misc.SelfRegisteringUIExtension;

import org.apache.felix.scr.annotations.Component;

/**
 * User Interface extension for Lync QoS.
 */
@Component
public class UIExtension extends SelfRegisteringUIExtension {

    public UIExtension() {
        super("lyncqos", "com/hp/lyncqos/ui", UIExtension.class);
    }


}
