// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.json;

import com.hp.of.lib.msg.OfmFlowMod;

/**
 * Hands out the JSON codecs for OpenFlow messages. This stand-in has one: for
 * {@link OfmFlowMod}, an {@link OfmFlowModCodec}.
 */
public final class OfJsonFactory {

    private static final OfJsonFactory INSTANCE = new OfJsonFactory();

    private final OfmFlowModCodec flowModCodec = new OfmFlowModCodec();

    private OfJsonFactory() {
    }

    public static OfJsonFactory instance() {
        return INSTANCE;
    }

    /**
     * The codec for the given message class; cast it to the codec's class.
     *
     * @throws IllegalArgumentException if there is no codec for the class
     */
    public Object codec(Class<?> cls) {
        if (cls != null && OfmFlowMod.class.isAssignableFrom(cls))
            return flowModCodec;
        throw new IllegalArgumentException("No JSON codec for " + cls);
    }
}
