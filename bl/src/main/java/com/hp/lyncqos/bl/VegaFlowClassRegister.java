/*
 * Registers five OpenFlow flow classes with the controller when the component activates, and
 * unregisters them when it deactivates. Each registered class is kept in a field so the same
 * object can be handed back on teardown. All five use the same match fields (Ethernet source,
 * destination and type, IP protocol, IPv4 addresses and TCP/UDP ports) and the COPY action class;
 * only the purpose string and name differ. Callers resolve the class for a flow mod through
 * getFlowClass, which maps the flow mod's priority to one of the five purpose strings and looks
 * that purpose up on the given controller service. The controller service reference is injected
 * through the bind and unbind methods and must be set before activate runs.
 */
package com.hp.lyncqos.bl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.OfmFlowMod;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class VegaFlowClassRegister extends FlowClassIDs implements VegaFlowClass {
    /**
     * Mandatory and dynamic, so the component is active only while a ControllerService is bound,
     * and the runtime may swap the field through the bind and unbind methods; volatile makes such
     * a swap visible to other threads.
     */
    @Reference(name = "ControllerService", cardinality = ReferenceCardinality.MANDATORY_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    private volatile ControllerService cs = null;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(VegaFlowClassRegister.class);

    /**
     * Each field holds the class returned by register so deactivate can pass the same object to
     * unregisterFlowClass; they stay null until activate runs.
     */
    private FlowClass forwardClass;
    private FlowClass reverseClass;
    private FlowClass traceClass;
    private FlowClass retryClass;
    private FlowClass granularQosClass;

    /**
     * The same value is given at registration and at unregistration, so both paths must use this
     * one constant.
     */
    private static final String PASSWD = "FLOW_CLASS_PASSWORD";

    private static final String ACTIVATION_MSG = "Activating Vega FlowClassRegister";
    private static final String DEACTIVATION_MSG = "Deactivating Vega FlowClassRegister";

    /**
     * Vega FlowClassRegister activation
     * Registers all flow classes.
     */
    @Activate
    void activate() {
         LOGGER.info(ACTIVATION_MSG);
         // Runs with cs already bound, since the mandatory reference is satisfied before
         // activation.
         flowClassRegister();
    }

    /**
     * Vega FlowClassRegister deactivation.
     * UnRegisters all flow classes.
     */
    @Deactivate
    void deactivate() {
        LOGGER.info(DEACTIVATION_MSG);
        // Passes back the objects stored during registration, so it relies on activate having
        // completed.
        flowClassUnRegister();
    }

    /**
     * Register all the flow classes.
     */
    private void flowClassRegister() {

        // register lync call flow

        forwardClass = new FlowClassRegistrator("com.hp.optimizer.lync.call",
                PASSWD, "OPTIMIZER_LYNC_CALL")
                .fields(OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE,
                        OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST, OxmBasicFieldType.UDP_SRC,
                        OxmBasicFieldType.UDP_DST)
                .actions(FlowClass.ActionClass.COPY).register(cs);

        // register lync reverse flow for control flows

        reverseClass = new FlowClassRegistrator("com.hp.optimizer.lync.ctrl",
                PASSWD, "OPTIMIZER_CTRL")
                .fields(OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE,
                        OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST, OxmBasicFieldType.UDP_SRC,
                        OxmBasicFieldType.UDP_DST)
                .actions(FlowClass.ActionClass.COPY).register(cs);

        // register best-effort flow

        traceClass = new FlowClassRegistrator("com.hp.optimizer.besteffort",
                PASSWD, "OPTIMIZER_BESTEFFORT")
                .fields(OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE,
                        OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST, OxmBasicFieldType.UDP_SRC,
                        OxmBasicFieldType.UDP_DST)
                .actions(FlowClass.ActionClass.COPY).register(cs);

        // register hard phone retries - VLAN Priority flow

        retryClass = new FlowClassRegistrator("com.hp.optimizer.hardphone.vlan",
                PASSWD, "OPTIMIZER_HARDPHONE_VLAN")
                .fields(OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE,
                        OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST, OxmBasicFieldType.UDP_SRC,
                        OxmBasicFieldType.UDP_DST)
                .actions(FlowClass.ActionClass.COPY).register(cs);

        // Registered last with the same fields and action as the other four; its purpose is the
        // one getPurpose returns for OPTIMIZER_GRANULAR_QOS_PRIORITY.
        granularQosClass = new FlowClassRegistrator("com.hp.optimizer.granular.qos",
                PASSWD, "OPTIMIZER_GRANULAR_QOS")
                .fields(OxmBasicFieldType.ETH_SRC, OxmBasicFieldType.ETH_DST, OxmBasicFieldType.ETH_TYPE,
                        OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST, OxmBasicFieldType.UDP_SRC,
                        OxmBasicFieldType.UDP_DST)
                .actions(FlowClass.ActionClass.COPY).register(cs);
    }

    /**
     * UnRegister all flow classes
     */
    private void flowClassUnRegister() {
        //unregister lync call flow

        cs.unregisterFlowClass(forwardClass, PASSWD);

        //unregister lync reverse flow
        cs.unregisterFlowClass(reverseClass, PASSWD);

        //unregister best effort flow
        cs.unregisterFlowClass(traceClass, PASSWD);

        //unregister VLAN priority flow
        cs.unregisterFlowClass(retryClass, PASSWD);

        //unregister granular QoS flow
        cs.unregisterFlowClass(granularQosClass, PASSWD);
    }

    /**
     *  Obtain Vega flow class for the given purpose.
     *
     * @param cs the ControllerService.
     * @param purpose the flow class purpose.
     *
     * @return FlowClass, the flow class for the given purpose.
     */
    private FlowClass getFc(ControllerService cs, String purpose) {

        // Looks up by purpose string, which finds a registered class only when it equals one of
        // the purpose names used in flowClassRegister.
        return cs.getFlowClass(purpose);
    }

    /**
     *  Obtain Qos purpose based on the given flow mod.
     *
     * @param fm the flow mod.
     *
     * @return String, the purpose of this flow mod.
     * @throws OpenflowException exception when invalid priority.
     */
    private String getPurpose(OfmFlowMod fm) throws OpenflowException {
        // Priorities are compared in this order against the constants inherited from FlowClassIDs,
        // so if two constants shared a value the earlier branch would win. For example, a flow mod
        // whose priority equals OPTIMIZER_CTRL_PRIORITY maps to the lync ctrl purpose, which is
        // the class stored in reverseClass.
        if (fm.getPriority() == OPTIMIZER_CTRL_PRIORITY) {
            return "com.hp.optimizer.lync.ctrl";
        } else if (fm.getPriority() == OPTIMIZER_LYNC_CALL_PRIORITY) {
            return "com.hp.optimizer.lync.call";
        } else if (fm.getPriority() == OPTIMIZER_HARDPHONE_VLAN_PRIORITY) {
            return "com.hp.optimizer.hardphone.vlan";
        } else if (fm.getPriority() == OPTIMIZER_BESTEFFORT_PRIORITY) {
            return "com.hp.optimizer.besteffort";
        } else if (fm.getPriority() == OPTIMIZER_GRANULAR_QOS_PRIORITY) {
            return "com.hp.optimizer.granular.qos";
        } else {
            // Any priority outside the five constants is rejected here, so callers get an
            // exception rather than a lookup with no purpose.
            throw new OpenflowException("Invalid priority " + fm.getPriority());
        }
    }

    @Override
    public FlowClass getFlowClass(ControllerService controllerService,OfmFlowMod fm)
            throws OpenflowException {

        // Uses the controller service passed in rather than the bound cs field; an invalid
        // priority throws before any lookup is made.
        return getFc(controllerService,getPurpose(fm));
    }

    /**
     *  Set ControllerService.
     *
     * @param cs the ControllerService.
     */
    protected void bindControllerService(ControllerService cs){
        // Called by the component runtime when the reference binds, replacing any earlier
        // reference.
        this.cs = cs;
    }

    /**
     *  Delete ControllerService.
     *
     * @param service the ControllerService.
     */
    protected void unbindControllerService(ControllerService service) {
        // Clears the field only when the departing service is the one currently held, so unbinding
        // a stale instance after a new one was bound leaves the new reference in place.
        if (cs == service) {
            cs = null;
        }
    }

}
