/*
 * Maps each section id of a parsed layout to the arguments its section and fields were built from.
 * LayoutConverter fills it as it reads section and field lines.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import java.util.HashMap;
import java.util.Map;

public class LayoutContext {

	private Map<String, LayoutSectionContext> sectionContextMap = new HashMap<>();

	public LayoutContext() {
	}

	public LayoutContext(Map<String, LayoutSectionContext> sectionContextMap) {
		this.sectionContextMap = sectionContextMap;
	}

	public Map<String, LayoutSectionContext> getSectionContextMap() {
		return sectionContextMap;
	}

	public void setSectionContextMap(Map<String, LayoutSectionContext> sectionContextMap) {
		this.sectionContextMap = sectionContextMap;
	}
	
	
}
