// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

/**
 * Makes basic match fields. Each overload takes only the field types its value fits;
 * any other type gives IllegalArgumentException.
 */
public final class FieldFactory {

    private FieldFactory() {
    }

    /** IP_DSCP or VLAN_PCP. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               int value) {
        check(type, OxmBasicFieldType.IP_DSCP, OxmBasicFieldType.VLAN_PCP);
        return new BasicFields.IntField(type, value);
    }

    /** ETH_TYPE. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               EthernetType ethType) {
        check(type, OxmBasicFieldType.ETH_TYPE);
        return new BasicFields.EthTypeField(type, notNull(ethType));
    }

    /** IP_PROTO. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               IpProtocol proto) {
        check(type, OxmBasicFieldType.IP_PROTO);
        return new BasicFields.IpProtoField(type, notNull(proto));
    }

    /** TCP_SRC, TCP_DST, UDP_SRC or UDP_DST. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               PortNumber port) {
        check(type, OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.TCP_DST,
                OxmBasicFieldType.UDP_SRC, OxmBasicFieldType.UDP_DST);
        return new BasicFields.PortField(type, notNull(port));
    }

    /** VLAN_VID. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               VlanId vid) {
        check(type, OxmBasicFieldType.VLAN_VID);
        return new BasicFields.VlanVidField(type, notNull(vid));
    }

    /** IPV4_SRC or IPV4_DST, exact address. */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               IpAddress ip) {
        return createBasicField(pv, type, ip, null);
    }

    /** IPV4_SRC or IPV4_DST with a mask (null mask: exact address). */
    public static MFieldBasic createBasicField(ProtocolVersion pv, OxmBasicFieldType type,
                                               IpAddress ip, IpAddress mask) {
        check(type, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST);
        return new BasicFields.IpField(type, notNull(ip), mask);
    }

    private static void check(OxmBasicFieldType type, OxmBasicFieldType... allowed) {
        for (OxmBasicFieldType t : allowed)
            if (t == type)
                return;
        throw new IllegalArgumentException("Wrong value for field type " + type);
    }

    private static <T> T notNull(T value) {
        if (value == null)
            throw new IllegalArgumentException("Null field value");
        return value;
    }
}
