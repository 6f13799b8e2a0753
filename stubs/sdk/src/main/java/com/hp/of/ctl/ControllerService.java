// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.ctl;

import java.util.List;
import java.util.Set;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.VersionMismatchException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;

/**
 * The controller's OpenFlow service: connected datapaths, flow mods, flow classes and
 * message listeners.
 */
public interface ControllerService {

    /**
     * Information on a connected datapath.
     *
     * @throws NotFoundException if no such datapath is connected
     */
    DataPathInfo getDataPathInfo(DataPathId dpid);

    /** Information on every connected datapath. */
    Set<DataPathInfo> getAllDataPathInfo();

    /**
     * Sends a flow mod to a datapath.
     *
     * @return a future that completes when the flow mod has been sent
     * @throws OpenflowException if it cannot be sent
     */
    MessageFuture sendFlowMod(OfmFlowMod flowMod, DataPathId dpid, FlowClass flowClass)
            throws OpenflowException;

    /**
     * Sends a flow mod to a datapath and has the datapath confirm it.
     *
     * @return a {@link com.hp.of.lib.msg.MessageBatchFuture} that completes with the datapath's
     *         answer (SUCCESS, or OFM_ERROR with the error as the failed future's reply)
     * @throws OpenflowException if it cannot be sent
     */
    MessageFuture sendConfirmedFlowMod(OfmFlowMod flowMod, DataPathId dpid, FlowClass flowClass)
            throws OpenflowException;

    /**
     * The flow entries of a datapath's table ({@link TableId#ALL}: all tables).
     *
     * @throws NotFoundException if no such datapath is connected
     */
    List<MBodyFlowStats> getFlowStats(DataPathId dpid, TableId tableId);

    /**
     * The datapath's meter features.
     *
     * @throws VersionMismatchException if the datapath's OpenFlow version has no meters
     */
    Object getMeterFeatures(DataPathId dpid);

    /** Registers a flow class; called by {@link FlowClassRegistrator#register}. */
    FlowClass registerFlowClass(FlowClassRegistrator registrator);

    /** The flow class registered for the purpose, or null. */
    FlowClass getFlowClass(String purpose);

    /** Unregisters a flow class; the password is the one given when registering. */
    void unregisterFlowClass(FlowClass flowClass, String password);

    /** Has the listener receive the messages of the given types from every datapath. */
    void addMessageListener(MessageListener listener, Set<MessageType> types);

    void removeMessageListener(MessageListener listener);

    /** True if the controller runs in hybrid mode (switches keep normal forwarding). */
    boolean isHybridMode();
}
