// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.of.lib.match.MatchField;

/**
 * A SET_FIELD action.
 */
public interface ActSetField extends Action {

    /** The field type and the value to write. */
    MatchField getField();
}
