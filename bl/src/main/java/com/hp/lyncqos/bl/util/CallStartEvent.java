package com.hp.lyncqos.bl.util;

import com.hp.lyncqos.api.CallUpdateEvent;

/**
 * Event signalling that a call has begun.
 */
public class CallStartEvent implements CallUpdateEvent{

}
