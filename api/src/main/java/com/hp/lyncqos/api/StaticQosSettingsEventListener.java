/*
 * Callback receiving a StaticQosSettingsEvent together with the StaticQosPolicy it concerns,
 * passed as evtSrc.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.StaticQosPolicy;
import com.hp.lyncqos.model.dto.StaticQosSettingsEvent;

public interface StaticQosSettingsEventListener {
    
    public void handleStaticQosEvent(StaticQosSettingsEvent event, StaticQosPolicy evtSrc);
}
