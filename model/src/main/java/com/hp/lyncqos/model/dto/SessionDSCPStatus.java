/*
 * DSCP status with integer codes 0 to 4, plus a reverse map built once in the static block.
 * fromInt returns null for any code outside 0 to 4, for example 5, rather than a default.
 */
package com.hp.lyncqos.model.dto;

import java.util.HashMap;
import java.util.Map;

public enum SessionDSCPStatus {
    NONE(0),
    OK(1),
    WARNING(2),
    PENDING(3),
    FAILED(4);

    private final int value;
    private final static Map<Integer, SessionDSCPStatus> staticMap;

    static {
        staticMap = new HashMap<Integer, SessionDSCPStatus>();
        for(SessionDSCPStatus type : SessionDSCPStatus.values()) {
            staticMap.put(type.value, type);
        }
    }

    private SessionDSCPStatus(int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }

    public static SessionDSCPStatus fromInt(int i) {
        return staticMap.get(i);
    }
}
