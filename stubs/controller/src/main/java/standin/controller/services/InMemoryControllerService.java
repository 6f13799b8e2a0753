// Part of the stand-in for the SDN controller (not the real one): the OpenFlow controller service,
// with the network's switches held in memory.
package standin.controller.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.MessageListener;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.VersionMismatchException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.err.ECodeFlowModFailed;
import com.hp.of.lib.err.ErrorType;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.DataPathMessageFuture;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.FlowRemovedReason;
import com.hp.of.lib.msg.MessageBatchFuture;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmError;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmFlowRemoved;
import com.hp.of.lib.msg.OpenflowMessage;

/**
 * Each switch of the network holds a flow table: ADD adds an entry or replaces the one with the
 * same match and priority, and fails with TABLE_FULL when the table is full; DELETE_STRICT removes
 * the entry with the same match and priority. Entries with an idle timeout idle out that many
 * seconds after they were installed (no traffic passes here); a sweep runs every second. An entry
 * that asked for it (SEND_FLOW_REM) is reported to the FLOW_REMOVED listeners when it goes.
 * Tables are not told apart: a switch holds one table.
 */
public class InMemoryControllerService implements ControllerService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryControllerService.class);

    private final Map<DataPathId, Table> tables = new LinkedHashMap<DataPathId, Table>();
    private final Map<String, FlowClassOf> flowClasses = new ConcurrentHashMap<String, FlowClassOf>();
    private final Map<MessageListener, Set<MessageType>> listeners =
            new ConcurrentHashMap<MessageListener, Set<MessageType>>();

    InMemoryControllerService(NetworkModel network) {
        for (NetworkModel.Switch sw : network.switches.values())
            tables.put(sw.dpid, new Table(sw));
        ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-flow-idle-sweep");
            t.setDaemon(true);
            return t;
        });
        sweeper.scheduleWithFixedDelay(() -> {
            try {
                expireIdleFlows();
            } catch (RuntimeException e) {
                LOG.warn("idle sweep failed", e);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private Table table(DataPathId dpid) {
        Table table = tables.get(dpid);
        if (table == null)
            throw new NotFoundException("No datapath " + dpid);
        return table;
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        return table(dpid).sw;
    }

    @Override
    public Set<DataPathInfo> getAllDataPathInfo() {
        Set<DataPathInfo> all = new LinkedHashSet<DataPathInfo>();
        for (Table table : tables.values())
            all.add(table.sw);
        return all;
    }

    @Override
    public MessageFuture sendFlowMod(OfmFlowMod flowMod, DataPathId dpid, FlowClass flowClass)
            throws OpenflowException {
        return apply(flowMod, dpid);
    }

    @Override
    public MessageFuture sendConfirmedFlowMod(OfmFlowMod flowMod, DataPathId dpid,
                                              FlowClass flowClass) throws OpenflowException {
        return apply(flowMod, dpid);
    }

    private Answer apply(OfmFlowMod flowMod, DataPathId dpid) throws OpenflowException {
        Table table = tables.get(dpid);
        if (table == null)
            throw new OpenflowException("Datapath " + dpid + " is not connected");
        OfmFlowMod flow = (OfmFlowMod) MessageFactory.copy(flowMod);
        Entry removed = null;
        OfmError error = null;
        synchronized (table) {
            // Only ADD and DELETE_STRICT are carried out here. MODIFY, MODIFY_STRICT and
            // non-strict DELETE, which OpenFlow switches accept, fail here with BAD_COMMAND.
            switch (flow.getCommand()) {
                case ADD:
                    // The CHECK_OVERLAP flag is ignored: OpenFlow rejects an overlapping ADD with
                    // an OVERLAP error when that flag is set, but here only an identical match and
                    // priority is looked for.
                    Entry same = table.find(flow.getMatch(), flow.getPriority());
                    if (same != null) {
                        table.entries.set(table.entries.indexOf(same), new Entry(flow));
                    } else if (table.entries.size() >= table.size) {
                        error = new OfmError(flow.getVersion(), ErrorType.FLOW_MOD_FAILED,
                                ECodeFlowModFailed.TABLE_FULL, "Flow table of " + dpid + " is full");
                    } else {
                        table.entries.add(new Entry(flow));
                    }
                    break;
                case DELETE_STRICT:
                    // Only match and priority select the entry. An OpenFlow 1.3 switch also
                    // filters strict deletes by cookie and cookie mask, out port and out group.
                    removed = table.find(flow.getMatch(), flow.getPriority());
                    if (removed != null)
                        table.entries.remove(removed);
                    break;
                default:
                    error = new OfmError(flow.getVersion(), ErrorType.FLOW_MOD_FAILED,
                            ECodeFlowModFailed.BAD_COMMAND, "Unsupported command " + flow.getCommand());
                    break;
            }
        }
        if (removed != null)
            flowRemoved(dpid, removed, FlowRemovedReason.DELETE);
        return new Answer(error);
    }

    @Override
    public List<MBodyFlowStats> getFlowStats(DataPathId dpid, TableId tableId) {
        Table table = table(dpid);
        long now = System.currentTimeMillis();
        List<MBodyFlowStats> stats = new ArrayList<MBodyFlowStats>();
        synchronized (table) {
            for (Entry e : table.entries) {
                TableId entryTable = e.flow.getTableId() == null ? TableId.valueOf(0) : e.flow.getTableId();
                if (TableId.ALL.equals(tableId) || entryTable.equals(tableId))
                    stats.add(new Stats(e.flow, (now - e.installedMs) / 1000));
            }
        }
        return stats;
    }

    /** Meters came with OpenFlow 1.3; a datapath on an earlier version has none. */
    @Override
    public Object getMeterFeatures(DataPathId dpid) {
        ProtocolVersion version = table(dpid).sw.negotiated();
        if (version.compareTo(ProtocolVersion.V_1_3) < 0)
            throw new VersionMismatchException("Datapath " + dpid + " runs OpenFlow "
                    + version.toDisplayString() + ", which has no meters");
        return "meter features of " + dpid;
    }

    @Override
    public FlowClass registerFlowClass(FlowClassRegistrator registrator) {
        FlowClassOf flowClass = new FlowClassOf(registrator);
        flowClasses.put(registrator.getPurpose(), flowClass);
        return flowClass;
    }

    @Override
    public FlowClass getFlowClass(String purpose) {
        return flowClasses.get(purpose);
    }

    @Override
    public void unregisterFlowClass(FlowClass flowClass, String password) {
        if (!(flowClass instanceof FlowClassOf))
            return;
        FlowClassOf fc = (FlowClassOf) flowClass;
        if (!fc.registrator.getPassword().equals(password))
            throw new IllegalArgumentException("Wrong password for flow class "
                    + fc.registrator.getPurpose());
        flowClasses.remove(fc.registrator.getPurpose(), fc);
    }

    @Override
    public void addMessageListener(MessageListener listener, Set<MessageType> types) {
        listeners.put(listener, types.isEmpty() ? EnumSet.noneOf(MessageType.class) : EnumSet.copyOf(types));
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isHybridMode() {
        return true;
    }

    /** Idles out every entry whose idle timeout has passed since it was installed. */
    private void expireIdleFlows() {
        long now = System.currentTimeMillis();
        for (Map.Entry<DataPathId, Table> t : tables.entrySet()) {
            List<Entry> expired = new ArrayList<Entry>();
            Table table = t.getValue();
            synchronized (table) {
                for (Iterator<Entry> it = table.entries.iterator(); it.hasNext(); ) {
                    Entry e = it.next();
                    int idle = e.flow.getIdleTimeout();
                    // Hard timeouts are never enforced here. An entry with only a hard timeout
                    // stays until it is deleted, whereas OpenFlow removes it that many seconds
                    // after it was installed and reports reason HARD_TIMEOUT.
                    if (idle > 0 && now - e.installedMs >= idle * 1000L) {
                        it.remove();
                        expired.add(e);
                    }
                }
            }
            for (Entry e : expired)
                flowRemoved(t.getKey(), e, FlowRemovedReason.IDLE_TIMEOUT);
        }
    }

    /**
     * Idles out now the entry with the flow mod's match and priority, whatever its timeout.
     *
     * @return false if the switch holds no such entry
     */
    public boolean idleOut(DataPathId dpid, OfmFlowMod flowMod) {
        Table table = table(dpid);
        Entry e;
        synchronized (table) {
            e = table.find(flowMod.getMatch(), flowMod.getPriority());
            if (e == null)
                return false;
            table.entries.remove(e);
        }
        flowRemoved(dpid, e, FlowRemovedReason.IDLE_TIMEOUT);
        return true;
    }

    /** The flow entries the switch holds, in the order they were added. */
    public List<OfmFlowMod> flows(DataPathId dpid) {
        Table table = table(dpid);
        List<OfmFlowMod> flows = new ArrayList<OfmFlowMod>();
        synchronized (table) {
            for (Entry e : table.entries)
                flows.add(e.flow);
        }
        return flows;
    }

    /** Sets how many entries the switch's table holds before ADDs fail with TABLE_FULL. */
    public void setTableSize(DataPathId dpid, int size) {
        Table table = table(dpid);
        synchronized (table) {
            table.size = size;
        }
    }

    private void flowRemoved(DataPathId dpid, Entry e, FlowRemovedReason reason) {
        if (!e.flow.getFlags().contains(FlowModFlag.SEND_FLOW_REM))
            return;
        // Only version, match, cookie and reason are given to this message. An OpenFlow switch's
        // FLOW_REMOVED also carries the priority, table, duration, timeouts and counters.
        OfmFlowRemoved msg = new OfmFlowRemoved(e.flow.getVersion(), e.flow.getMatch(),
                e.flow.getCookie(), reason);
        MessageEvent event = new Event(msg, dpid);
        for (Map.Entry<MessageListener, Set<MessageType>> l : listeners.entrySet()) {
            if (!l.getValue().contains(MessageType.FLOW_REMOVED))
                continue;
            try {
                l.getKey().event(event);
            } catch (RuntimeException ex) {
                LOG.warn("message listener {} failed", l.getKey(), ex);
            }
        }
    }

    /** A switch's flow table. */
    private static final class Table {
        final NetworkModel.Switch sw;
        final List<Entry> entries = new ArrayList<Entry>();
        int size;

        Table(NetworkModel.Switch sw) {
            this.sw = sw;
            this.size = sw.tableSize;
        }

        Entry find(Match match, int priority) {
            for (Entry e : entries) {
                Match m = e.flow.getMatch();
                if (e.flow.getPriority() == priority && (m == null ? match == null : m.equals(match)))
                    return e;
            }
            return null;
        }
    }

    private static final class Entry {
        final OfmFlowMod flow;
        final long installedMs = System.currentTimeMillis();

        Entry(OfmFlowMod flow) {
            this.flow = flow;
        }
    }

    /** An entry's statistics; no traffic passes, so the counts are 0. */
    static final class Stats implements MBodyFlowStats {
        final OfmFlowMod flow;
        private final long durationSec;

        Stats(OfmFlowMod flow, long durationSec) {
            this.flow = flow;
            this.durationSec = durationSec;
        }

        @Override
        public long getCookie() {
            return flow.getCookie();
        }

        @Override
        public Match getMatch() {
            return flow.getMatch();
        }

        @Override
        public int getPriority() {
            return flow.getPriority();
        }

        @Override
        public long getDurationSec() {
            return durationSec;
        }

        @Override
        public int getIdleTimeout() {
            return flow.getIdleTimeout();
        }

        @Override
        public int getHardTimeout() {
            return flow.getHardTimeout();
        }

        @Override
        public long getPacketCount() {
            return 0;
        }

        @Override
        public long getByteCount() {
            return 0;
        }

        @Override
        public String toString() {
            return "FlowStats{" + flow + " " + durationSec + "s}";
        }
    }

    /**
     * The switch's answer to a flow mod, known when the flow mod is sent: SUCCESS, or OFM_ERROR
     * with the error as reply. It is the batch and its one message alike.
     */
    private static final class Answer implements MessageBatchFuture, DataPathMessageFuture {
        private final OfmError error;

        Answer(OfmError error) {
            this.error = error;
        }

        @Override
        public boolean await(long ms) {
            return true;
        }

        @Override
        public Result result() {
            return error == null ? Result.SUCCESS : Result.OFM_ERROR;
        }

        @Override
        public OpenflowMessage reply() {
            return error;
        }

        @Override
        public Throwable cause() {
            return null;
        }

        @Override
        public String problemString() {
            return error == null ? null : error.toString();
        }

        @Override
        public List<DataPathMessageFuture> getFailedFutures() {
            return error == null ? Collections.<DataPathMessageFuture>emptyList()
                    : Collections.<DataPathMessageFuture>singletonList(this);
        }

        @Override
        public String toString() {
            return "MessageFuture{" + result() + (error == null ? "" : " " + error) + "}";
        }
    }

    private static final class FlowClassOf implements FlowClass {
        final FlowClassRegistrator registrator;

        FlowClassOf(FlowClassRegistrator registrator) {
            this.registrator = registrator;
        }

        @Override
        public String toString() {
            return "FlowClass{" + registrator.getPurpose() + "}";
        }
    }

    private static final class Event implements MessageEvent {
        private final OpenflowMessage msg;
        private final DataPathId dpid;

        Event(OpenflowMessage msg, DataPathId dpid) {
            this.msg = msg;
            this.dpid = dpid;
        }

        @Override
        public OpenflowMessage msg() {
            return msg;
        }

        @Override
        public DataPathId dpid() {
            return dpid;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + dpid + " " + msg + "}";
        }
    }
}
