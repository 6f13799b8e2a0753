/*
 * Holds the flow class ids, table ids and priorities used by the optimizer's flow rules. All five
 * table ids resolve to table 50, so these flows share one table and are ordered only by priority.
 */
package com.hp.lyncqos.bl;

import com.hp.of.lib.dt.TableId;

public class FlowClassIDs {

    // Class Ids
    public static final String OPTIMIZER_CTRL = "com.hp.optimizer.lync.ctrl";
    public static final String OPTIMIZER_LYNC_CALL = "com.hp.optimizer.lync.call";
    public static final String OPTIMIZER_BESTEFFORT = "com.hp.optimizer.besteffort";
    public static final String OPTIMIZER_GRANULAR_QOS = "com.hp.optimizer.granular.qos";
    public static final String OPTIMIZER_HARDPHONE_VLAN = "com.hp.optimizer.hardphone.vlan";


    // Table Ids
    public static final TableId TID_OPTIMIZER_CTRL = TableId.valueOf(50);
    public static final TableId TID_OPTIMIZER_LYNC_CALL = TableId.valueOf(50);
    public static final TableId TID_OPTIMIZER_BESTEFFORT = TableId.valueOf(50);
    public static final TableId TID_OPTIMIZER_GRANULAR_QOS = TableId.valueOf(50);
    public static final TableId TID_OPTIMIZER_HARDPHONE_VLAN = TableId.valueOf(50);


    // Table priorities
    public static final int OPTIMIZER_CTRL_PRIORITY = 35000;
    /**
     * Derived as 35000 + 10 = 35010, one step above control traffic; granular QoS at 30010 and
     * hardphone VLAN at 30000 rank below control, and best effort at 2 is lowest.
     */
    public static final int OPTIMIZER_LYNC_CALL_PRIORITY = OPTIMIZER_CTRL_PRIORITY + 10;
    public static final int OPTIMIZER_BESTEFFORT_PRIORITY = 2;
    public static final int OPTIMIZER_GRANULAR_QOS_PRIORITY = 30010;
    public static final int OPTIMIZER_HARDPHONE_VLAN_PRIORITY = 30000;
}
