// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.match.MatchField;
import com.hp.util.ip.BigPortNumber;

/**
 * Makes actions. Each overload takes only the action type its value fits; any other type
 * gives IllegalArgumentException.
 */
public final class ActionFactory {

    private ActionFactory() {
    }

    /** OUTPUT to the given port. */
    public static Action createAction(ProtocolVersion pv, ActionType type, BigPortNumber port) {
        check(type, ActionType.OUTPUT, port);
        return new BasicActions.Output(port);
    }

    /** SET_QUEUE to the given queue. */
    public static Action createAction(ProtocolVersion pv, ActionType type, QueueId queueId) {
        check(type, ActionType.SET_QUEUE, queueId);
        return new BasicActions.SetQueue(queueId);
    }

    /** SET_FIELD: write the field's value into the packet. */
    public static Action createAction(ProtocolVersion pv, ActionType type, MatchField field) {
        check(type, ActionType.SET_FIELD, field);
        return new BasicActions.SetField(field);
    }

    private static void check(ActionType type, ActionType expected, Object value) {
        if (type != expected)
            throw new IllegalArgumentException("Wrong value for action type " + type);
        if (value == null)
            throw new IllegalArgumentException("Null value for action type " + type);
    }
}
