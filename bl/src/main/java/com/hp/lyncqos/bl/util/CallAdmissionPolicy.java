/*
 * Parameter holder for one call-admission decision, filled in once through its Builder: session
 * id, media type, source and destination addresses, requested bandwidth, the bandwidth, session
 * and HA services, and a map from gateway address to location name. The call states read these
 * through the getters, and the bandwidth states look up the location of the source address with
 * getLocation.
 */
package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.CACBandwidthService;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.dao.api.SessionBandwidthService;
import com.hp.lyncqos.dao.api.SessionQueryService;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;
import java.util.Map;

public class CallAdmissionPolicy {
    
    private final SessionMediaType type;
    private final SessionQueryService sessionQueryService;
    private final CACBandwidthService cacBWService;
    private final SessionBandwidthService sessionBWSvc;
    private final double sessionBandwidth;
    /**
     * Keyed by gateway IP; the map instance passed to setLocations is stored as is, so later
     * changes by the caller show through getLocation.
     */
    private final Map<IpAddress, String>gatewayLocations;
    private final LyncHAService haSvc;
    private final String sessionId;
    private final IpAddress srcIp;
    private final IpAddress dstIp;

    /**
     * Fluent builder: each setter stores one value and returns the builder so calls chain; unset
     * fields stay null, bandwidth stays 0.0 and the location map starts empty.
     */
    public static class Builder{
        private String  sessionId  = null;
        private SessionMediaType type = null;
        private IpAddress srcIp = null;
        private IpAddress dstIp = null;
        /**
         * Starts as an empty map so build can call isEmpty and size on it; passing null to
         * setLocations makes build throw NullPointerException instead.
         */
        private Map<IpAddress, String> gatewayLocations = new HashMap<IpAddress, String>();
        private SessionQueryService sessionQueryService = null;
        private CACBandwidthService cacBWService = null;
        private SessionBandwidthService sessionBWSvc  = null;
        private double sessionBandwidth = 0.0;
        private LyncHAService haSvc = null;

        public Builder setSessionId(String sessId){
            this.sessionId = sessId;
            return this;
        }
        
        public Builder setSourceIp (IpAddress ip){
            this.srcIp = ip;
            return this;
        }
        
        public Builder setDestinationIp (IpAddress ip){
            this.dstIp= ip;
            return this;
        }
        
        public Builder setSessionMediaType (SessionMediaType type){
            this.type = type;
            return this;
        }
        
        public Builder setCACBandwidthServide(CACBandwidthService cacBWService ){
            this.cacBWService = cacBWService;
            return this;
        }
        
        public Builder setSessionQueryService(SessionQueryService sessionQueryService){
            this.sessionQueryService = sessionQueryService;
            return this;
        }
        
        public Builder setSessionBandwidthService(SessionBandwidthService sessionBWSvc){
            this.sessionBWSvc = sessionBWSvc;
            return this;
        }
        
        public Builder setSessionBandwidth(double sessionBandwidth){
            this.sessionBandwidth = sessionBandwidth;
            return this;
        }
                
        public Builder setHAService(LyncHAService haSvc){
            this.haSvc = haSvc;
            return this;
        }
               
        public Builder setLocations(Map<IpAddress, String> locations){
            this.gatewayLocations = locations;
            return this;
        }
        
        public CallAdmissionPolicy build() throws IllegalArgumentException{
            // True only when the map holds exactly two entries; with one or three entries it is
            // false.
            boolean containsRemoteIP = !this.gatewayLocations.isEmpty()
                    && (this.gatewayLocations.size() == 2);
            if (null == this.type &&
                    null == this.cacBWService &&
                    null == this.sessionQueryService &&
                    null == this.sessionBWSvc &&
                    null == this.haSvc &&
                    (gatewayLocations.isEmpty() || !containsRemoteIP)) {
                throw new IllegalArgumentException();
            } else {
                return new CallAdmissionPolicy(this);
            }
        }
    }

    /**
     * Copies each builder field; the map reference is shared with the builder rather than copied.
     */
    private CallAdmissionPolicy(Builder builder) {

        this.type = builder.type;
        this.cacBWService = builder.cacBWService;
        this.sessionBWSvc = builder.sessionBWSvc;
        this.sessionQueryService = builder.sessionQueryService;
        this.sessionBandwidth = builder.sessionBandwidth;
        this.gatewayLocations = builder.gatewayLocations;
        this.haSvc   = builder.haSvc;
        this.sessionId     = builder.sessionId;
        this.srcIp  = builder.srcIp;
        this.dstIp  = builder.dstIp;
    }

    public IpAddress getSourceIp(){
        return this.srcIp;
    }
    public IpAddress getDestinationIp(){
        return this.dstIp;
    }
    
    public SessionMediaType getType() {
        return type;
    }

    public SessionQueryService getSessionQueryService() {
        return sessionQueryService;
    }

    public CACBandwidthService getCacBWService() {
        return cacBWService;
    }

    public SessionBandwidthService getSessionBWSvc() {
        return sessionBWSvc;
    }

    /**
     * Requested bandwidth for the session; 0.0 when the builder never set it.
     */
    public double getSessionBandwidth() {
        return sessionBandwidth;
    }

    public LyncHAService getHaSvc() {
        return haSvc;
    }

    /**
     * Returns the location name mapped to the address, or null when the map has no entry for it,
     * as with the default HashMap.
     */
    public String getLocation(IpAddress ip) {
        return this.gatewayLocations.get(ip);
    }

    public String getSessionId() {
        return sessionId;
    }
}
