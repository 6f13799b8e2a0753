// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

/**
 * The immutable field objects made by {@link FieldFactory}. Two fields are equal when they
 * have the same type and value (and mask).
 */
final class BasicFields {

    private BasicFields() {
    }

    abstract static class Field implements MFieldBasic {
        private final OxmBasicFieldType type;

        Field(OxmBasicFieldType type) {
            this.type = type;
        }

        @Override
        public OxmFieldType getFieldType() {
            return type;
        }

        /** The value that equals, hashCode and toString use. */
        abstract Object value();

        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != getClass())
                return false;
            Field f = (Field) o;
            return f.type == type && f.value().equals(value());
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + value().hashCode();
        }

        @Override
        public String toString() {
            return type + "=" + value();
        }
    }

    static final class IntField extends Field implements MFieldBasicInt {
        private final int value;

        IntField(OxmBasicFieldType type, int value) {
            super(type);
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        Object value() {
            return value;
        }
    }

    static final class EthTypeField extends Field implements MfbEthType {
        private final EthernetType ethType;

        EthTypeField(OxmBasicFieldType type, EthernetType ethType) {
            super(type);
            this.ethType = ethType;
        }

        @Override
        public EthernetType getEthernetType() {
            return ethType;
        }

        @Override
        Object value() {
            return ethType;
        }
    }

    static final class IpProtoField extends Field implements MfbIpProto {
        private final IpProtocol proto;

        IpProtoField(OxmBasicFieldType type, IpProtocol proto) {
            super(type);
            this.proto = proto;
        }

        @Override
        public IpProtocol getIpProtocol() {
            return proto;
        }

        @Override
        Object value() {
            return proto;
        }
    }

    static final class PortField extends Field implements MFieldBasicPort {
        private final PortNumber port;

        PortField(OxmBasicFieldType type, PortNumber port) {
            super(type);
            this.port = port;
        }

        @Override
        public PortNumber getPort() {
            return port;
        }

        @Override
        Object value() {
            return port;
        }
    }

    static final class VlanVidField extends Field implements MfbVlanVid {
        private final VlanId vid;

        VlanVidField(OxmBasicFieldType type, VlanId vid) {
            super(type);
            this.vid = vid;
        }

        @Override
        public VlanId getVlanId() {
            return vid;
        }

        @Override
        Object value() {
            return vid;
        }
    }

    static final class IpField extends Field implements MFieldBasicIp {
        private final IpAddress ip;
        private final IpAddress mask;

        IpField(OxmBasicFieldType type, IpAddress ip, IpAddress mask) {
            super(type);
            this.ip = ip;
            this.mask = mask;
        }

        @Override
        public IpAddress getIpAddress() {
            return ip;
        }

        @Override
        public IpAddress getMask() {
            return mask;
        }

        @Override
        Object value() {
            return mask == null ? ip.toString() : ip + "/" + mask;
        }
    }
}
