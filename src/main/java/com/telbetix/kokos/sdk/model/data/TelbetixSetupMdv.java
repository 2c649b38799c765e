/*
 * Pairs a structure string with a context string as a small JSON object. Unknown properties are
 * ignored on read, and whichever value is null is left out on write.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetupMdv {

    /**
     * Neither value is checked, and both start null.
     */
    @JsonProperty(value = "structure")
    private String structure;

    @JsonProperty(value = "context")
    private String context;

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
