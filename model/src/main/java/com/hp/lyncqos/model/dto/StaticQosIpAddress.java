package com.hp.lyncqos.model.dto;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.SubnetMask;

import java.io.Serializable;

/**
 * A static QoS address: a plain IPv4 address ("10.1.2.3"), a subnet ("10.1.2.0/24"), or ""
 * for no address. Only the string is kept, and it is parsed when getIp() or getMask() is called.
 * toString() gives back the string passed to the constructor ("" for null).
 */
public class StaticQosIpAddress implements Serializable {
	private static final long serialVersionUID = 7552470336964151213L;
	private static final String PREFIX_SEPARATOR = "/";

	private final String address;

	public StaticQosIpAddress(String address) {
		this.address = (address != null) ? address : "";
	}

	/**
	 * The address, or the subnet's address for the "a.b.c.d/len" form. Null when there is no
	 * address.
	 */
	public IpAddress getIp() {
		if (address.isEmpty()) {
			return null;
		}
		if (address.contains(PREFIX_SEPARATOR)) {
			return Subnet.valueOf(address).getAddress();
		}
		return IpAddress.valueOf(address);
	}

	/**
	 * The subnet's mask for the "a.b.c.d/len" form. Null for a plain address, which is matched
	 * exactly, and when there is no address.
	 */
	public SubnetMask getMask() {
		if (!address.contains(PREFIX_SEPARATOR)) {
			return null;
		}
		return Subnet.valueOf(address).getMask();
	}

	@Override
	public String toString() {
		return address;
	}
}
