/*
 * Holds default DSCP markings per media type, and valueOf picks one for a SessionMediaType so
 * callers get a baseline marking without keeping their own table.
 */
package com.hp.lyncqos.model.dto;

public class DefaultDSCP {

	static public final Integer NOT_APPLICABLE= -1;
	static public final Integer AUDIO = 46;
	static public final Integer VIDEO = 34;
	static public final Integer APPLICATION_SHARING = 26;
	static public final Integer OC = 0;
	static public final Integer FILE_TRANSFER = 0;
	static public final Integer CONTROL = 24;
	static public final Integer OTHER = 0;
	static public final Integer BEST_EFFORT = 0;


	/**
	 * Media types with no case keep OTHER (0); VIDEO gives 34 and AUDIO gives 46. A null argument
	 * throws NullPointerException, as switching on a null enum does.
	 */
	static public Integer valueOf(SessionMediaType mediaType){
		Integer dscpValue = DefaultDSCP.OTHER;

		switch(mediaType)	{
		case VIDEO:
			dscpValue = DefaultDSCP.VIDEO;
			break;
		case APPLICATION_SHARING:
			dscpValue = DefaultDSCP.APPLICATION_SHARING;
			break;
		case AUDIO:
			dscpValue = DefaultDSCP.AUDIO;
			break;
		case CONTROL:
			dscpValue = DefaultDSCP.CONTROL;
			break;
		case BEST_EFFORT:
			dscpValue = DefaultDSCP.BEST_EFFORT;
			break;
		}
		return dscpValue;
	}

}
