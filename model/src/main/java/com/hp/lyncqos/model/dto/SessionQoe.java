/*
 * Session quality levels with non-contiguous codes 0, 1, 2, 4 and 6, reverse-mapped through a
 * static map. fromInt returns null for gaps such as 3 or 5, not UNKNOWN.
 */
package com.hp.lyncqos.model.dto;

import java.util.HashMap;
import java.util.Map;

public enum SessionQoe {
    UNKNOWN(0),
    GOOD(1),
    ACCEPTABLE(2),
    BAD(4),
    POOR(6);

    private final int value;
    private final static Map<Integer, SessionQoe> staticMap;

    static {
        staticMap = new HashMap<Integer, SessionQoe>();
        for(SessionQoe type : SessionQoe.values()) {
            staticMap.put(type.value, type);
        }
    }

    private SessionQoe(int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }

    public static SessionQoe fromInt(int i) {
        return staticMap.get(i);
    }
}
