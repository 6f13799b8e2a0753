/*
 * Callback that receives a call's jitter value and IP address through addCall.
 */
package com.hp.lyncqos.api;

import com.hp.util.ip.IpAddress;

public interface QoeAlarmCallEndListener {

    public void addCall(double jitter, IpAddress ipAddr);

   
}
