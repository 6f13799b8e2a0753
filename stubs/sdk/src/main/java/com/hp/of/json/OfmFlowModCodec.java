// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.json;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.GroupId;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.ActSetField;
import com.hp.of.lib.instr.ActSetQueue;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrAction;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MFieldBasic;
import com.hp.of.lib.match.MFieldBasicInt;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.MFieldBasicPort;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbEthType;
import com.hp.of.lib.match.MfbIpProto;
import com.hp.of.lib.match.MfbVlanVid;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

/**
 * Encodes a flow mod as JSON and decodes it back. {@code decode(encode(fm))} gives a flow mod
 * with the same values (match, instructions, actions and all other fields) as {@code fm}.
 */
public class OfmFlowModCodec {

    private final ObjectMapper mapper = new ObjectMapper();

    OfmFlowModCodec() {
    }

    /**
     * The flow mod as JSON.
     *
     * @param prettyPrint true for indented output
     */
    public String encode(OfmFlowMod fm, boolean prettyPrint) {
        ObjectNode root = mapper.createObjectNode();
        root.put("version", fm.getVersion().name());
        if (fm.getCommand() != null)
            root.put("command", fm.getCommand().name());
        root.put("cookie", fm.getCookie());
        if (fm.getTableId() != null)
            root.put("table_id", fm.getTableId().toInt());
        root.put("idle_timeout", fm.getIdleTimeout());
        root.put("hard_timeout", fm.getHardTimeout());
        root.put("priority", fm.getPriority());
        if (fm.getBufferId() != null)
            root.put("buffer_id", fm.getBufferId().toLong());
        if (fm.getOutGroup() != null)
            root.put("out_group", fm.getOutGroup().toLong());
        ArrayNode flags = root.putArray("flags");
        for (FlowModFlag f : fm.getFlags())
            flags.add(f.name());
        if (fm.getMatch() != null)
            root.set("match", encodeFields(fm.getMatch()));
        ArrayNode instructions = root.putArray("instructions");
        for (Instruction i : fm.getInstructions())
            instructions.add(encodeInstruction(i));
        root.set("actions", encodeActions(fm.getActions()));
        try {
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root)
                    : mapper.writeValueAsString(root);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode flow mod", e);
        }
    }

    /**
     * The flow mod (immutable) encoded in the JSON.
     *
     * @throws IllegalArgumentException if the JSON is not an encoded flow mod
     */
    public OfmFlowMod decode(String json) {
        JsonNode root;
        try {
            root = mapper.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad flow mod JSON", e);
        }
        if (root == null || !root.isObject() || !root.has("version"))
            throw new IllegalArgumentException("Bad flow mod JSON: " + json);
        ProtocolVersion pv = ProtocolVersion.valueOf(root.get("version").asText());
        FlowModCommand command = root.has("command")
                ? FlowModCommand.valueOf(root.get("command").asText()) : null;
        OfmMutableFlowMod fm = (OfmMutableFlowMod) MessageFactory.create(pv, MessageType.FLOW_MOD,
                command);
        fm.cookie(root.path("cookie").asLong())
          .idleTimeout(root.path("idle_timeout").asInt())
          .hardTimeout(root.path("hard_timeout").asInt())
          .priority(root.path("priority").asInt());
        if (root.has("table_id"))
            fm.tableId(TableId.valueOf(root.get("table_id").asInt()));
        if (root.has("buffer_id"))
            fm.bufferId(bufferId(root.get("buffer_id").asLong()));
        if (root.has("out_group"))
            fm.outGroup(groupId(root.get("out_group").asLong()));
        Set<FlowModFlag> flags = EnumSet.noneOf(FlowModFlag.class);
        for (JsonNode f : root.path("flags"))
            flags.add(FlowModFlag.valueOf(f.asText()));
        fm.flowModFlags(flags);
        if (root.has("match"))
            fm.match(decodeMatch(pv, root.get("match")));
        for (JsonNode i : root.path("instructions"))
            fm.addInstruction(decodeInstruction(pv, i));
        for (JsonNode a : root.path("actions"))
            fm.addAction(decodeAction(pv, a));
        return (OfmFlowMod) fm.toImmutable();
    }

    private static BufferId bufferId(long value) {
        return value == BufferId.NO_BUFFER.toLong() ? BufferId.NO_BUFFER : BufferId.valueOf(value);
    }

    private static GroupId groupId(long value) {
        return value == GroupId.ANY.toLong() ? GroupId.ANY : GroupId.valueOf(value);
    }

    private ArrayNode encodeFields(Match match) {
        ArrayNode fields = mapper.createArrayNode();
        for (MatchField f : match.getMatchFields())
            fields.add(encodeField(f));
        return fields;
    }

    private ObjectNode encodeField(MatchField f) {
        ObjectNode n = mapper.createObjectNode();
        n.put("field", ((OxmBasicFieldType) f.getFieldType()).name());
        if (f instanceof MFieldBasicInt) {
            n.put("value", ((MFieldBasicInt) f).getValue());
        } else if (f instanceof MfbEthType) {
            n.put("value", ((MfbEthType) f).getEthernetType().getNumber());
        } else if (f instanceof MfbIpProto) {
            n.put("value", ((MfbIpProto) f).getIpProtocol().getNumber());
        } else if (f instanceof MFieldBasicPort) {
            n.put("value", ((MFieldBasicPort) f).getPort().toInt());
        } else if (f instanceof MfbVlanVid) {
            n.put("value", ((MfbVlanVid) f).getVlanId().toInt());
        } else if (f instanceof MFieldBasicIp) {
            MFieldBasicIp ip = (MFieldBasicIp) f;
            n.put("value", ip.getIpAddress().toString());
            if (ip.getMask() != null)
                n.put("mask", ip.getMask().toString());
        } else {
            // Only integer, Ethernet type, IP protocol, transport port, VLAN id and IP address
            // fields are encoded in this stub, and decodeField reads back only the types it lists;
            // any other match field throws IllegalArgumentException here, while the SDK's codec
            // handles the full OpenFlow match field set.
            throw new IllegalArgumentException("Cannot encode match field " + f);
        }
        return n;
    }

    private static Match decodeMatch(ProtocolVersion pv, JsonNode fields) {
        MutableMatch match = MatchFactory.createMatch(pv);
        for (JsonNode f : fields)
            match.addField(decodeField(pv, f));
        return match.toImmutable();
    }

    private static MFieldBasic decodeField(ProtocolVersion pv, JsonNode n) {
        OxmBasicFieldType type = OxmBasicFieldType.valueOf(n.path("field").asText());
        JsonNode value = n.path("value");
        switch (type) {
            case IP_DSCP:
            case VLAN_PCP:
                return FieldFactory.createBasicField(pv, type, value.asInt());
            case ETH_TYPE:
                return FieldFactory.createBasicField(pv, type, EthernetType.valueOf(value.asInt()));
            case IP_PROTO:
                return FieldFactory.createBasicField(pv, type, IpProtocol.valueOf(value.asInt()));
            case TCP_SRC:
            case TCP_DST:
            case UDP_SRC:
            case UDP_DST:
                return FieldFactory.createBasicField(pv, type, PortNumber.valueOf(value.asInt()));
            case VLAN_VID:
                return FieldFactory.createBasicField(pv, type, VlanId.valueOf(value.asInt()));
            case IPV4_SRC:
            case IPV4_DST:
                IpAddress mask = n.has("mask") ? IpAddress.valueOf(n.get("mask").asText()) : null;
                return FieldFactory.createBasicField(pv, type, IpAddress.valueOf(value.asText()),
                        mask);
            default:
                throw new IllegalArgumentException("Cannot decode match field " + n);
        }
    }

    private ObjectNode encodeInstruction(Instruction i) {
        // Only action-list instructions are encoded in this stub, and only output, set-queue and
        // set-field actions; other instructions (such as goto-table) or actions throw
        // IllegalArgumentException here, while the SDK's codec encodes them too.
        if (!(i instanceof InstrAction))
            throw new IllegalArgumentException("Cannot encode instruction " + i);
        ObjectNode n = mapper.createObjectNode();
        n.put("instruction", i.getInstructionType().name());
        n.set("actions", encodeActions(((InstrAction) i).getActions()));
        return n;
    }

    private static Instruction decodeInstruction(ProtocolVersion pv, JsonNode n) {
        InstrMutableAction instr = InstructionFactory.createMutableInstruction(pv,
                InstructionType.valueOf(n.path("instruction").asText()));
        for (JsonNode a : n.path("actions"))
            instr.addAction(decodeAction(pv, a));
        return instr.toImmutable();
    }

    private ArrayNode encodeActions(Iterable<Action> actions) {
        ArrayNode list = mapper.createArrayNode();
        for (Action a : actions) {
            ObjectNode n = list.addObject();
            n.put("action", a.getActionType().name());
            if (a instanceof ActOutput)
                n.put("port", ((ActOutput) a).getPort().toLong());
            else if (a instanceof ActSetQueue)
                n.put("queue_id", ((ActSetQueue) a).getQueueId().toLong());
            else if (a instanceof ActSetField)
                n.set("field", encodeField(((ActSetField) a).getField()));
            else
                throw new IllegalArgumentException("Cannot encode action " + a);
        }
        return list;
    }

    private static Action decodeAction(ProtocolVersion pv, JsonNode n) {
        ActionType type = ActionType.valueOf(n.path("action").asText());
        switch (type) {
            case OUTPUT:
                return ActionFactory.createAction(pv, type,
                        BigPortNumber.valueOf(n.path("port").asLong()));
            case SET_QUEUE:
                return ActionFactory.createAction(pv, type, QueueId.valueOf(n.path("queue_id").asLong()));
            case SET_FIELD:
                return ActionFactory.createAction(pv, type, decodeField(pv, n.path("field")));
            default:
                throw new IllegalArgumentException("Cannot decode action " + n);
        }
    }
}
