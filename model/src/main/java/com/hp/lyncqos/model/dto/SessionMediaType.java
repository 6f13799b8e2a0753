/*
 * Media types with lowercase string values; toString returns that value.
 */
package com.hp.lyncqos.model.dto;

public enum SessionMediaType {
	CONTROL("control"),
	APPLICATION_SHARING("applicationsharing"),
	VIDEO("video"),
	AUDIO("audio"),
	DATA("data"),
	BEST_EFFORT("besteffort"),
	NONE("no_media");
	
	private String value;
    private SessionMediaType(String value) {
        this.value = value;
    }
	
	public String getValue() {
        return value;        
	}
	
	@Override
	public String toString(){
		return getValue();
	}
	
	/**
	 * Matches case-insensitively: "Audio" gives AUDIO and "NO_MEDIA" gives NONE. Throws
	 * IllegalArgumentException for null or for any string that matches no value.
	 */
	public static SessionMediaType getEnum(String value) {
		if (value == null)
			throw new IllegalArgumentException();

		for (SessionMediaType v : values())
			if (value.equalsIgnoreCase(v.getValue()))
				return v;

		throw new IllegalArgumentException();
	}
}
