/*
 * Declares one operation that derives a FlowClass for a flow-mod message, using the given
 * controller service.
 */
package com.hp.lyncqos.bl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.msg.OfmFlowMod;

public interface VegaFlowClass {

    FlowClass getFlowClass(
            ControllerService controllerService,
            OfmFlowMod ofmFlowMod) throws OpenflowException;
}
