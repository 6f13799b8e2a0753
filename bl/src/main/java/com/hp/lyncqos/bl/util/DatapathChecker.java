/*
 * Reports meter support for a switch by asking the controller for its meter features: a
 * VersionMismatchException means no support, a normal return means support, and other exceptions
 * propagate.
 */
package com.hp.lyncqos.bl.util;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.VersionMismatchException;
import com.hp.of.lib.dt.DataPathId;

public class DatapathChecker {
    public boolean deviceSupportsMeter(DataPathId dpid, ControllerService controllerService) {
        try {
            controllerService.getMeterFeatures(dpid);
        } catch (VersionMismatchException ex) {
            return false;
        }
        return true;
    }
}
