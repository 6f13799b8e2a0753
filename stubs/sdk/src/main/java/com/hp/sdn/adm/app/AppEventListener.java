// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

/**
 * Receives application lifecycle events.
 */
public interface AppEventListener {

    void handleAppEvent(ApplicationEventType eventType, Application app);
}
