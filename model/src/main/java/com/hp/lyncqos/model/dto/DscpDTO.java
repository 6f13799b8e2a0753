package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;

/**
 * Stores the DSCP and VLAN Pcp to be assigned to a flow for a particular type of media
 *
 */
@SuppressWarnings("serial")
public class DscpDTO implements Distributable, Serializable{


	private static final long serialVersionUID = -3377963295483996113L;

	private final SessionMediaType mediaType;

	private final Integer dscpValue;

	private final Integer vlanPcp;

	public DscpDTO(SessionMediaType mediaType, Integer dscpValue, Integer vlanPcp) {
		super();
		this.mediaType = mediaType;
		this.dscpValue = dscpValue;
		this.vlanPcp = vlanPcp;
	}

	/**
	 * Gets <code>mediaType</code> field 
	 *
	 * @return the <code>mediaType</code>
	 */
	public SessionMediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Gets <code>dscpValue</code> field 
	 *
	 * @return the <code>dscpValue</code>
	 */
	public Integer getDscpValue() {
		return dscpValue;
	}

	/**
	 * Gets <code>vlanPcp</code> field 
	 *
	 * @return the <code>vlanPcp</code>
	 */
	public Integer getVlanPcp() {
		return vlanPcp;
	}
	
	/**
	 * Compares only DSCP and VLAN PCP, not mediaType, so different media types with equal values
	 * match. Returns false for null; throws NullPointerException if this object's dscpValue or
	 * vlanPcp is null.
	 */
	public boolean sameQosValue(DscpDTO other){
		
		if (other == null){
			return false;
		}
		
		if (!this.dscpValue.equals(other.dscpValue)){
			return false;
		}
		
		if (!this.vlanPcp.equals(other.vlanPcp)){
			return false;
		}
		
		return true;
		
	}
	
	

}
