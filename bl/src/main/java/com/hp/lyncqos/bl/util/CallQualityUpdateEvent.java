/*
 * A mutable call update carrying a mos value together with a from and a to address; every field
 * can be replaced after construction.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.CallUpdateEvent;
import com.hp.util.ip.IpAddress;

public class CallQualityUpdateEvent implements CallUpdateEvent {
    double mos;
    IpAddress fromIp;
    IpAddress toIp;
    
    /**
     * No validation: any double, including NaN or negative values, and null addresses are stored
     * as given.
     */
    public CallQualityUpdateEvent(double mos, IpAddress fromIp, IpAddress toIp) {
        this.mos = mos;
        this.fromIp = fromIp;
        this.toIp = toIp;
    }
    
    public double getMos() {
        return mos;
    }
    public void setMos(double mos) {
        this.mos = mos;
    }
    public IpAddress getFromIp() {
        return fromIp;
    }
    public void setFromIp(IpAddress fromIp) {
        this.fromIp = fromIp;
    }
    public IpAddress getToIp() {
        return toIp;
    }
    public void setToIp(IpAddress toIp) {
        this.toIp = toIp;
    }
}
