// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.util.ip.BigPortNumber;

/**
 * An OUTPUT action.
 */
public interface ActOutput extends Action {

    /** The output port, e.g. {@link com.hp.of.lib.msg.Port#NORMAL}. */
    BigPortNumber getPort();
}
