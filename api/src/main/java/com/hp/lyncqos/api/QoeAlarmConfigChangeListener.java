/*
 * Callback told to refresh; refresh may throw any Exception to its caller.
 */
package com.hp.lyncqos.api;

public interface QoeAlarmConfigChangeListener {

    public void refresh() throws Exception ;

}
