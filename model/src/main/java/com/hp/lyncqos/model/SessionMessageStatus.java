/*
 * Records which of three messages has arrived for a session, as three flags. The setters switch
 * each flag on or off, and allSet combines them. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.hp.lyncqos.model;

import com.hp.api.Distributable;

import java.io.Serializable;

public class SessionMessageStatus implements Distributable, Serializable {
    private static final long serialVersionUID = 8532197413804853014L;

    boolean startReceived;
    boolean endReceived;
    boolean quReceived;
    
    public SessionMessageStatus(boolean start, boolean end, boolean qu) {
        this.startReceived = start;
        this.endReceived = end;
        this.quReceived = qu;
    }
    
    /**
     * The no-argument form starts with the start flag already true and the other two false.
     */
    public SessionMessageStatus() {
    	this.startReceived = true;
    	this.endReceived = false;
    	this.quReceived = false;
    }
    
    /**
     * True only when all three flags are true, for example after start, end and qu have each been
     * received.
     */
    public boolean allSet() {
        return startReceived && endReceived && quReceived;
    }

    public boolean isStartReceived() {
        return startReceived;
    }

    public void setStartReceived(boolean startReceived) {
        this.startReceived = startReceived;
    }

    public boolean isEndReceived() {
        return endReceived;
    }

    public void setEndReceived(boolean endReceived) {
        this.endReceived = endReceived;
    }

    public boolean isQuReceived() {
        return quReceived;
    }

    public void setQuReceived(boolean quReceived) {
        this.quReceived = quReceived;
    }
}
