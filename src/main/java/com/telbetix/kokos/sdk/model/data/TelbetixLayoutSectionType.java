/*
 * Lists the section kinds, each written to JSON as its lowercase value and found from text through
 * fromString.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum TelbetixLayoutSectionType {

	TAB("tab");

	private final String value;

	TelbetixLayoutSectionType(final String value) {
		this.value = value;
	}
	
	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * Compares case-insensitively, so "TAB" or "Tab" gives TAB. Null or any other text finds no
	 * match and returns null.
	 */
	public static TelbetixLayoutSectionType fromString(String graphComp) {
		return Arrays.stream(TelbetixLayoutSectionType.values())
				.filter(s -> s.getValue().equalsIgnoreCase(graphComp))
				.findAny()
				.orElse(null);
	}
}
