/*
 * Marks a data structure as feedback by fixing its JSON "type" to the description of
 * TelbetixDataStructureType.FBK. Unknown properties are ignored on read, and null fields are left
 * out on write.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SD feedback from panel
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixFeedback extends TelbetixDataStructure {

	@JsonProperty(value = "type")
	private final String type = TelbetixDataStructureType.FBK.getDescription();

	/**
	 * Returns the instance field, so every TelbetixFeedback reports the FBK description as its
	 * type, whatever the superclass would report.
	 */
	@Override
	public String getType() {
    	return type;
    }

}
