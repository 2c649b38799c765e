/*
 * Keeps the arguments one layout section was built from, together with the field and cell
 * arguments of its fields, keyed by field id. LayoutConverter creates one of these for each
 * '::Sez' line and fills both maps as '::Fld' lines follow.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.HashMap;
import java.util.Map;

public class LayoutSectionContext {

	private final LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs;
	/**
	 * Both maps start empty and are filled in place through their getters. A later field with the
	 * same id overwrites the earlier entry.
	 */
	private Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap = new HashMap<>();
	private Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap = new HashMap<>();

	public LayoutSectionContext(LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs) {
		this.sectionConverterArgs = sectionConverterArgs;
	}

	/**
	 * Stores the given map objects themselves, so later puts through this object also reach the
	 * caller's maps.
	 */
	public LayoutSectionContext(LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs,
			Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap, Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap) {
		this.sectionConverterArgs = sectionConverterArgs;
		this.fieldConverterArgsMap = fieldConverterArgsMap;
		this.cellConverterArgsMap = cellConverterArgsMap;
	}

	public LegacyTelbetixLayoutSectionConverterArgs getSectionConverterArgs() {
		return sectionConverterArgs;
	}

	public Map<String, LegacyTelbetixLayoutFieldConverterArgs> getFieldConverterArgsMap() {
		return fieldConverterArgsMap;
	}

	public void setFieldConverterArgsMap(Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap) {
		this.fieldConverterArgsMap = fieldConverterArgsMap;
	}

	public Map<String, LegacyTelbetixCellConverterArgs> getCellConverterArgsMap() {
		return cellConverterArgsMap;
	}

	public void setCellConverterArgsMap(Map<String, LegacyTelbetixCellConverterArgs> cellConverterArgsMap) {
		this.cellConverterArgsMap = cellConverterArgsMap;
	}
}
