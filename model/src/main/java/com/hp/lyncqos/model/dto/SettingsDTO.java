package com.hp.lyncqos.model.dto;

import com.hp.api.Distributable;

import java.io.Serializable;

/**
 * The single settings record. VLANs are held as unparsed strings. The fixed serialVersionUID
 * keeps serialized instances readable while the fields stay compatible.
 */
public class SettingsDTO implements Distributable, Serializable {
	private static final long serialVersionUID = 1611653308114255177L;
	private Long id;
	private boolean anonymousData;
	private String hardphoneVlans;
	private String edgeClassifyingVlans;

	/**
	 * Used in log output; shows all fields, including null ones.
	 */
	@Override
	public String toString() {
		return "SettingsDTO [id=" + id + ", anonymousData=" + anonymousData
				+ ", hardphoneVlans=" + hardphoneVlans
				+ ", edgeClassifyingVlans=" + edgeClassifyingVlans + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean getAnonymousData() {
		return anonymousData;
	}

	public void setAnonymousData(boolean anonymousData) {
		this.anonymousData = anonymousData;
	}

	public String getHardphoneVlans() {
		return hardphoneVlans;
	}

	public void setHardphoneVlans(String hardphoneVlans) {
		this.hardphoneVlans = hardphoneVlans;
	}

	public String getEdgeClassifyingVlans() {
		return edgeClassifyingVlans;
	}

	public void setEdgeClassifyingVlans(String edgeClassifyingVlans) {
		this.edgeClassifyingVlans = edgeClassifyingVlans;
	}
}
