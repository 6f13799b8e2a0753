/*
 * Holds default VLAN PCP priorities per media type, and valueOf picks one for a SessionMediaType
 * so callers get a baseline priority without keeping their own table.
 */
package com.hp.lyncqos.model.dto;

public class DefaultVlanPcp {

	static public final Integer NOT_APPLICABLE= -1;
	static public final Integer AUDIO = 5;
	static public final Integer VIDEO = 4;
	static public final Integer APPLICATION_SHARING = 3;
	static public final Integer OC = 0;
	static public final Integer FILE_TRANSFER = 0;
	static public final Integer CONTROL = 3;
	static public final Integer OTHER = 0;
	static public final Integer BEST_EFFORT = 0;


	/**
	 * Media types with no case keep OTHER (0); AUDIO gives 5 and CONTROL gives 3. A null argument
	 * throws NullPointerException, as switching on a null enum does.
	 */
	static public Integer valueOf(SessionMediaType mediaType){
		Integer vlanPcp = DefaultVlanPcp.OTHER;

		switch(mediaType)	{
		case VIDEO:
			vlanPcp = DefaultVlanPcp.VIDEO;
			break;
		case APPLICATION_SHARING:
			vlanPcp = DefaultVlanPcp.APPLICATION_SHARING;
			break;
		case AUDIO:
			vlanPcp = DefaultVlanPcp.AUDIO;
			break;
		case CONTROL:
			vlanPcp = DefaultVlanPcp.CONTROL;
			break;
		case BEST_EFFORT:
			vlanPcp = DefaultVlanPcp.BEST_EFFORT;
			break;
		}
		return vlanPcp;
	}

}
