// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmBasicFieldType;

/**
 * Describes a flow class and registers it with the controller.
 */
public class FlowClassRegistrator {

    private final String purpose;
    private final String password;
    private final String description;
    private final Set<OxmBasicFieldType> fields = EnumSet.noneOf(OxmBasicFieldType.class);
    private final Set<FlowClass.ActionClass> actions = EnumSet.noneOf(FlowClass.ActionClass.class);

    /**
     * @param purpose     the name the class is registered and looked up under
     * @param password    needed later to unregister the class
     * @param description text describing the class
     */
    public FlowClassRegistrator(String purpose, String password, String description) {
        this.purpose = purpose;
        this.password = password;
        this.description = description;
    }

    /** Adds the match fields the class's flows may use; returns this. */
    public FlowClassRegistrator fields(OxmBasicFieldType... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }

    /** Adds the action classes the class's flows may use; returns this. */
    public FlowClassRegistrator actions(FlowClass.ActionClass... actions) {
        this.actions.addAll(Arrays.asList(actions));
        return this;
    }

    /**
     * Registers the class with the controller; {@link ControllerService#getFlowClass(String)}
     * then returns it for this purpose.
     */
    public FlowClass register(ControllerService cs) {
        return cs.registerFlowClass(this);
    }

    public String getPurpose() {
        return purpose;
    }

    public String getPassword() {
        return password;
    }

    public String getDescription() {
        return description;
    }

    public Set<OxmBasicFieldType> getFields() {
        return Collections.unmodifiableSet(fields);
    }

    public Set<FlowClass.ActionClass> getActions() {
        return Collections.unmodifiableSet(actions);
    }
}
