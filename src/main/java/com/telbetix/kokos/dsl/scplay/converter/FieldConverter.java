/*
 * Turns one '::Fld' line of a layout script into a TelbetixLayoutField. Recognised attributes are
 * sorted into cell arguments and layout-field arguments, with 'nam' taken as the field id. The
 * filled argument objects stay readable afterwards, so LayoutConverter can store them per section.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;

import java.util.Map;

public class FieldConverter {

	/**
	 * This stays null if the line has no 'nam' attribute. An instance keeps its values, so
	 * LayoutConverter creates a new converter for each field line.
	 */
	private String id;

	private final LegacyTelbetixLayoutFieldConverterArgs layoutArgs;
	private final LegacyTelbetixCellConverterArgs cellArgs;

	public FieldConverter() {
		this.layoutArgs = new LegacyTelbetixLayoutFieldConverterArgs();
		this.cellArgs = new LegacyTelbetixCellConverterArgs();
	}

	public TelbetixLayoutField parseField(String line) throws Exception {

		// Skips the five-character '::Fld' prefix. Keys are matched case-insensitively and unknown
		// keys are ignored.
		String lineParams = line.substring(5);

		Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);
		attributes.forEach((key, value) -> {
			switch (key.toLowerCase()) {
			case "nam" -> id = value;
			case "txt" -> cellArgs.setTxt(value);
			case "ogg" -> cellArgs.setOgg(value);
			case "cmp" -> cellArgs.setCmp(value);
			case "pfk" -> cellArgs.setPfk(value);
			case "ori" -> layoutArgs.setOri(value);
			case "fun" -> layoutArgs.setFun(value);
			case "par" -> layoutArgs.setPar(value);
			case "ext" -> cellArgs.setExt(value);
			case "tfk" -> cellArgs.setTfk(value);
			case "sfk" -> cellArgs.setSfk(value);
			case "obb" -> layoutArgs.setObb(value);
			case "cio" -> cellArgs.setIo(value);
			case "lun" -> cellArgs.setLun(value);
			case "dec" -> cellArgs.setDec(value);
			case "for" -> layoutArgs.setFormat(value);
			case "col" -> layoutArgs.setCol(value);
			case "row" -> layoutArgs.setRow(value);
			case "luv" -> layoutArgs.setLuv(value);
			case "vte" -> layoutArgs.setVte(value);
			default -> {
			}
			}
		});

		// Both argument objects are passed on as built here and remain reachable through the
		// getters below.
		return LegacyTelbetixLayoutFieldConverter.convert(id, cellArgs, layoutArgs);
	}

	public LegacyTelbetixLayoutFieldConverterArgs getLayoutFieldArgs() {
		return layoutArgs;
	}

	public LegacyTelbetixCellConverterArgs getCellArgs() {
		return cellArgs;
	}
}
