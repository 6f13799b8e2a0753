// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.match.MatchField;
import com.hp.util.ip.BigPortNumber;

/**
 * The immutable action objects made by {@link ActionFactory}.
 */
final class BasicActions {

    private BasicActions() {
    }

    abstract static class BasicAction implements Action {
        private final ActionType type;
        private final Object value;

        BasicAction(ActionType type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public ActionType getActionType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BasicAction))
                return false;
            BasicAction a = (BasicAction) o;
            return a.type == type && a.value.equals(value);
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + value.hashCode();
        }

        @Override
        public String toString() {
            return type + "(" + value + ")";
        }
    }

    static final class Output extends BasicAction implements ActOutput {
        private final BigPortNumber port;

        Output(BigPortNumber port) {
            super(ActionType.OUTPUT, port);
            this.port = port;
        }

        @Override
        public BigPortNumber getPort() {
            return port;
        }
    }

    static final class SetField extends BasicAction implements ActSetField {
        private final MatchField field;

        SetField(MatchField field) {
            super(ActionType.SET_FIELD, field);
            this.field = field;
        }

        @Override
        public MatchField getField() {
            return field;
        }
    }

    static final class SetQueue extends BasicAction implements ActSetQueue {
        private final QueueId queueId;

        SetQueue(QueueId queueId) {
            super(ActionType.SET_QUEUE, queueId);
            this.queueId = queueId;
        }

        @Override
        public QueueId getQueueId() {
            return queueId;
        }
    }
}
