/*
 * Callback through which a LyncSessionEvent is delivered to a listener.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.LyncSessionEvent;

public interface SessionListener {
    
    public void onSessionEvent(LyncSessionEvent event );

}
