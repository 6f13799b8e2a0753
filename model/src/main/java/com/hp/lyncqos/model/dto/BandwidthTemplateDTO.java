package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class BandwidthTemplateDTO implements Distributable, Serializable{

	public enum CACMode {
		PERCENTAGE("Percentage"), COUNT("Session Count");

		private final String value;

		CACMode(final String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return this.getValue();
		}

		/**
		 * Matches the display value, not the constant name, ignoring case, so "session count"
		 * gives COUNT but "COUNT" gives null. Returns null when nothing matches; a null value
		 * throws NullPointerException.
		 */
		public static CACMode getEnum(String value) {
			
			CACMode toReturn = null;
			for(CACMode v : values()){
				if(value.equalsIgnoreCase(v.getValue())){
					toReturn = v;
				    break;
				}
			}
			return toReturn;
		}
	}

	private static final long serialVersionUID = 3658634417568241297L;
	
	private final String bandwidthTemplateName;
	private final double wanBandwidth;
	private final CACMode cacMode;
	private final double audioAllocation;
	private final double videoAllocation;
	private final double appSharingAllocation;
	
	/**
	 * Filled once by the constructor. In PERCENTAGE mode it holds bandwidth; in COUNT mode it
	 * holds raw session counts.
	 */
	private final Map<SessionMediaType,Double> allocatedValueMap = new HashMap<SessionMediaType, Double>();
	
	public BandwidthTemplateDTO(final String templateName, final double bandwidth, final CACMode mode, 
			final double audio, final double video, final double appShare){
		
		this.bandwidthTemplateName = templateName; 
		this.wanBandwidth = bandwidth;
		this.cacMode = mode;
		this.audioAllocation = audio;
		this.videoAllocation = video;
		this.appSharingAllocation = appShare;
		
		// Must run after every field above is set, since it reads them. A null mode throws
		// NullPointerException at the switch.
		calculateAllocatedValues();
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
	 * Gets <code>wanBandwidth</code> field 
	 *
	 * @return the <code>wanBandwidth</code>
	 */
	public double getWanBandwidth() {
		return wanBandwidth;
	}

	/**
	 * Gets <code>cacMode</code> field 
	 *
	 * @return the <code>cacMode</code>
	 */
	public CACMode getCacMode() {
		return cacMode;
	}

	/**
	 * Gets <code>audioAllocation</code> field 
	 *
	 * @return the <code>audioAllocation</code>
	 */
	public double getAudioAllocation() {
		return audioAllocation;
	}

	/**
	 * Gets <code>videoAllocation</code> field 
	 *
	 * @return the <code>videoAllocation</code>
	 */
	public double getVideoAllocation() {
		return videoAllocation;
	}

	/**
	 * Gets <code>appSharingAllocation</code> field 
	 *
	 * @return the <code>appSharingAllocation</code>
	 */
	public double getAppSharingAllocation() {
		return appSharingAllocation;
	}
	
	/**
	 * Gets the allocated bandwidth or session count for a media type
	 * @param type
	 *
	 * @return the allocated value, or 0 for other media types
	 */
	public double getBWCountAllocationValue(SessionMediaType type) {

		double allocatedValue = 0;

		// Only these three types are in the map. Checking first keeps a null from get being
		// unboxed, which would throw. Other types give 0, and a null type throws.
		if(type.equals(SessionMediaType.AUDIO) 		|| 
			type.equals(SessionMediaType.VIDEO) 	|| 
			type.equals(SessionMediaType.APPLICATION_SHARING))
			
			allocatedValue = allocatedValueMap.get(type);
		
		return allocatedValue;
	}
	
	
	/**
	 * calculate the number or the bandwidth allocated for the 
	 * type of media, based on the template configured
	 */
	private void calculateAllocatedValues(){
		
		switch(cacMode){
		case PERCENTAGE:
			calculateAllocatedBandwidth();
			break;
		case COUNT:
			calculateAllocatedCount();
			break;	
		}
	}
	
	
	/**
	 * calculate the bandwidth allocation for the different media types based on the percentage
	 * and the wan bandwidth 
	 */
	private void calculateAllocatedBandwidth(){
		
		double audio = 0;
		double video = 0;
		double appShare = 0;
		

		// Percentage of WAN bandwidth: 1000 with an audio allocation of 30 gives 300. Values are
		// not capped, so the three can sum past the WAN bandwidth.
		audio = this.wanBandwidth * (this.audioAllocation/100);
		video = this.wanBandwidth * (this.videoAllocation/100);
		appShare = this.wanBandwidth * (this.appSharingAllocation/100);
		
		allocatedValueMap.put(SessionMediaType.AUDIO, audio);
		allocatedValueMap.put(SessionMediaType.VIDEO, video);
		allocatedValueMap.put(SessionMediaType.APPLICATION_SHARING, appShare);

	}
	
	
	/**
	 * put in the allocation map the number of sessions allowed for each media type
	 */
	private void calculateAllocatedCount(){
		
		// Counts are stored as given, with no conversion.
		allocatedValueMap.put(SessionMediaType.AUDIO, audioAllocation);
		allocatedValueMap.put(SessionMediaType.VIDEO, videoAllocation);
		allocatedValueMap.put(SessionMediaType.APPLICATION_SHARING, appSharingAllocation);
		
	}
}
