// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;

/**
 * Application management service of the controller.
 */
public interface AppService {

    Application.State state(String appId);

    void addAppEventListener(AppEventListener listener);

    void removeAppEventListener(AppEventListener listener);
}
