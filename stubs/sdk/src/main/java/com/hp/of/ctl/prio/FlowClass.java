// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl.prio;

/**
 * A flow class: a purpose registered with the controller (see
 * {@link com.hp.of.ctl.FlowClassRegistrator}) that flow mods are sent under.
 */
public interface FlowClass {

    /** What a flow class's flows may do with packets. */
    enum ActionClass {
        /** Copy or rewrite packets and forward them. */
        COPY
    }
}
