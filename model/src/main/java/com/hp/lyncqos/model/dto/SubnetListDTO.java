package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A location: a named list of subnets with its bandwidth template and the DSCP and VLAN PCP of
 * each media type. The template name "None" means no template. The lists are kept by reference,
 * so they must be serializable (e.g. ArrayList, HashSet) for the instance to be distributed.
 */
public class SubnetListDTO implements Distributable, Serializable{

	private static final long serialVersionUID = -4775577001943187188L;

	private final String name;

	private final String bandwidthTemplateName;

	private final List<Subnet> subnets;

	private final Set<DscpDTO> dscps;

	public SubnetListDTO(String name, String bandwidthTemplateName, List<Subnet> subnets, Set<DscpDTO> dscps) {
		super();
		this.name = name;
		this.bandwidthTemplateName = bandwidthTemplateName;
		this.subnets = subnets;
		this.dscps = dscps;
	}

	/**
	 * Gets <code>name</code> field 
	 *
	 * @return the <code>name</code>
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets <code>bandwidthTemplateName</code> field 
	 *
	 * @return the <code>bandwidthTemplateName</code>
	 */
	public String getBandwidthTemplateName() {
		return bandwidthTemplateName;
	}

	/**
	 * Gets <code>subnets</code> field 
	 *
	 * @return the <code>subnets</code>
	 */
	public List<Subnet> getSubnets() {
		return subnets;
	}

	/**
	 * Gets <code>dscps</code> field 
	 *
	 * @return the <code>dscps</code>
	 */
	public Set<DscpDTO> getDscps() {
		return dscps;
	}

	/**
	 * Tells whether any subnet of this location contains the address.
	 */
	public boolean contains(IpAddress ip) {
		for (Subnet subnet : subnets) {
			if (subnet.contains(ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the DSCP settings of a media type
	 * @param type
	 *
	 * @return the first entry for the media type, or null when there is none
	 */
	public DscpDTO getDscp(SessionMediaType type) {
		for (DscpDTO dscp : dscps) {
			if (dscp.getMediaType() == type) {
				return dscp;
			}
		}
		return null;
	}

	/**
	 * Gets the DSCP value of a media type
	 * @param type
	 *
	 * @return the value, or DefaultDSCP.NOT_APPLICABLE when the media type has none
	 */
	public int getDscpValue(SessionMediaType type) {
		DscpDTO dscp = getDscp(type);
		if (dscp == null || dscp.getDscpValue() == null) {
			return DefaultDSCP.NOT_APPLICABLE;
		}
		return dscp.getDscpValue();
	}

	/**
	 * Gets the VLAN PCP of a media type
	 * @param type
	 *
	 * @return the value, or DefaultVlanPcp.NOT_APPLICABLE when the media type has none
	 */
	public int getVlanPcp(SessionMediaType type) {
		DscpDTO dscp = getDscp(type);
		if (dscp == null || dscp.getVlanPcp() == null) {
			return DefaultVlanPcp.NOT_APPLICABLE;
		}
		return dscp.getVlanPcp();
	}
}
