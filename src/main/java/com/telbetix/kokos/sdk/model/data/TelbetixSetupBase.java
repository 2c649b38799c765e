package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options are grouped by component type, and each type holds a list of attribute maps in insertion
 * order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetupBase extends DynamicAttributeMap {

    @JsonProperty(value = "options")
    private Map<String, List<Map<String, String>>> options;

    /**
     * Returns generic setups.
     *
     * @return generic setups
     */
    public Map<String, List<Map<String, String>>> getOptions() {
        return this.options;
    }

    /**
     * Set generic options
     *
     * @param options generic options
     */
    public void setOptions(Map<String, List<Map<String, String>>> options) {
        this.options = options;
    }

    /**
     * Set generic setup.
     *
     * @param componentType   component name
     * @param setupAttributes component setup attributes
     */
    public void setComponentSetup(final String componentType, final Map<String, String> setupAttributes) {

        // Created on first use, so options stays null, and out of the JSON, until the first
        // component setup is added.
        if (this.options == null) {
            this.options = new HashMap<>();
        }

        // Appends and never replaces. Two calls with the same componentType leave a list of two
        // attribute maps.
        final List<Map<String, String>> componentTypeOptions = this.options.computeIfAbsent(componentType,
                k -> new ArrayList<>());

        componentTypeOptions.add(setupAttributes);
    }

    /**
     * Get generic setup.
     *
     * @param componentType component name
     * @return component setup
     */
    public List<Map<String, String>> getComponentSetup(final String componentType) {

        // Returns the stored list itself, not a copy. Returns null, not an empty list, when
        // options is null or has no entry for the type.
        if (this.options != null && this.options.containsKey(componentType)) {
            return this.options.get(componentType);
        } else {
            return null;
        }
    }

}
