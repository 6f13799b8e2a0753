/*
 * Callback receiving a LyncServerEvent together with the server IP as a string.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.LyncServerEvent;

public interface LyncServerEventListener {

    public void handleLyncServerEvent(LyncServerEvent lyncServerEvent, String serverIP);

}
