package com.hp.lyncqos.model.dto;

/**
 * Mutable holder for a single flag, which stays false until set.
 */
public class AnonymousDataDTO {
	private boolean anonymousData;

	/**
	 * @return the anonymousData
	 */
	public boolean isAnonymousData() {
		return anonymousData;
	}

	/**
	 * @param anonymousData the anonymousData to set
	 */
	public void setAnonymousData(boolean anonymousData) {
		this.anonymousData = anonymousData;
	}
}
