package com.hp.lyncqos.bl.util;

import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to find out from the DataPathInfo whether to push the flows to table 0 or 100
 */
public class TableIdSelector {
    /**
     * Logger
     */
    private static final Logger LOGGER = 
       LoggerFactory.getLogger(TableIdSelector.class);
    /**
     * Default table id used when no other table applies
     */
    public static final int DEFAULT_TABLE_ID = 0;
    /**
     * Comware table id of OpenFlow Datapath
     */
    public static final int COMWARE_TABLE_ID = 0;
    /**
     * Table ID used for Provisioning
     */
    public static final int PROVISION_TABLE_ID = 100;
    
    /**
     * Method to find out from the DataPathInfo whether to push the flows to table 0 or 100
     * 
     * @param dpidInfo
     *            DataPathInfo instance with switch information
     * @return table id to push the flows to
     */
    public TableId select(final DataPathInfo dpidInfo) {
        LOGGER.info("dpid: {}", dpidInfo.dpid());
        LOGGER.info("manufacturer description: {}", dpidInfo.manufacturerDescription());
        LOGGER.info("software description: {}", dpidInfo.softwareDescription());
        LOGGER.info("hardware description: {}", dpidInfo.hardwareDescription());

        // The Aruba LC check must come first. A manufacturer of exactly "Aruba" would otherwise
        // match the ProVision test and get table 100 instead of 0.
        if (isArubaLC(dpidInfo)) {
            LOGGER.info("Aruba LC identified, using table id 0 to push flows");
            return TableId.valueOf(DEFAULT_TABLE_ID);
        } else {
            // The ProVision and Comware tests exclude each other on "Comware", so their order does
            // not matter.
            if (isProvisionDatapath(dpidInfo)) {
                return TableId.valueOf(PROVISION_TABLE_ID);
            }
            if (isComwareDatapath(dpidInfo)) {
                // The Comware table id equals the default, so this branch returns the same table
                // as the fall-through.
                return TableId.valueOf(COMWARE_TABLE_ID);
            }
        }
        return TableId.valueOf(DEFAULT_TABLE_ID);
    }
    
    /**
     * Verifies if the DataPath is part of the ProVision network.
     * 
     * @param dpi representation of the DataPath.
     * @return true if the manufacturer name starts with HP or equals Aruba (ignoring case)
     *         and the software name does not contain Comware
     */
    public boolean isProvisionDatapath(final DataPathInfo dpi) {
        // "HP" must be the prefix and is case sensitive, while "Aruba" must be the whole name,
        // ignoring case. A null description throws NullPointerException.
        return (dpi.manufacturerDescription().startsWith("HP") ||
                dpi.manufacturerDescription().equalsIgnoreCase("Aruba")) &&
                !dpi.softwareDescription().contains("Comware");
    }
    
    /**
     * Verifies if the DataPath is part of the Comware network.
     * 
     * @param dpi representation of the DataPath.
     * @return true if the manufacturer name starts with HP and the software name contains Comware
     */
    public boolean isComwareDatapath(final DataPathInfo dpi) {
        return dpi.manufacturerDescription().startsWith("HP") &&
                dpi.softwareDescription().contains("Comware");
    }

    /**
     * Verifies if the DataPath is an Aruba VMC or Aruba LC server
     * 
     * @param dpi representation of the DataPath.
     * @return true if the manufacturer name contains Aruba and the hardware name contains 'VMC'
     *         or one of the listed model numbers
     */
    public boolean isArubaLC(final DataPathInfo dpi) {
        // The manufacturer only has to contain "Aruba". The hardware tokens match anywhere in the
        // description, so "X17240" also counts.
        return dpi.manufacturerDescription().contains("Aruba") && (
                dpi.hardwareDescription().indexOf("VMC") > -1 ||
                dpi.hardwareDescription().indexOf("7005") > -1 ||
                dpi.hardwareDescription().indexOf("7008") > -1 ||
                dpi.hardwareDescription().indexOf("7010") > -1 ||
                dpi.hardwareDescription().indexOf("7024") > -1 ||
                dpi.hardwareDescription().indexOf("7030") > -1 ||
                dpi.hardwareDescription().indexOf("7205") > -1 ||
                dpi.hardwareDescription().indexOf("7210") > -1 ||
                dpi.hardwareDescription().indexOf("7220") > -1 ||
                dpi.hardwareDescription().indexOf("7240") > -1);
    }
}
