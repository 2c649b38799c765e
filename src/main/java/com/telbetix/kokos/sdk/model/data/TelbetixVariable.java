package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * An telbetix variable.
 * 
 * <ul>
 * <li><b>type sec</b>: the variable name has to be expanded.</li>
 * <li><b>type sch</b>: the variable value has to be expanded, like in the inputs of a SCH.</li>
 * <li><b>type ssc</b>: the variable value has to be expanded, like on the messages of a SSC or FD.</li>
 * </ul>
 * 
 */
public class TelbetixVariable {

    public enum TelbetixVariableType {

        // The token has to be replaced in the path of the section
        SEC("sec"),
        // The token has to be replaced in the input fields of a SCH
        SCH("sch"),
        // The token has to be replaced on the message field of a SSC
        SSC("ssc"),
        // The token has to be expanded only when processing the loo,texts,sec tree
        LOO("loo");

        private final String value;

        TelbetixVariableType(final String value) {
            this.value = value;
        }

        /**
         * Written as the lower-case value, so SEC appears as "sec".
         */
        @JsonValue
        public String getValue() {
            return this.value;
        }

        /**
         * Matches ignoring case, so "SEC" and "sec" both give SEC. Null or unknown input returns
         * null.
         */
        public static TelbetixVariableType fromString(String type) {

            return Arrays.stream(TelbetixVariableType.values())
                    .filter(s -> s.getValue().equalsIgnoreCase(type))
                    .findAny()
                    .orElse(null);
        }
    }

    @JsonProperty(value = "name")
    private String name;

    @JsonProperty(value = "value")
    private String value;

    /**
     * Defaults to SCH when no type is given.
     */
    @JsonProperty(value = "type")
    private TelbetixVariableType type = TelbetixVariableType.SCH;

    /**
     * Get variable name.
     *
     * @return variable name
     */
    public String getName() {
        return name;
    }

    /**
     * Set variable name.
     *
     * @param name variable name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get variable value.
     *
     * @return variable value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set variable value.
     *
     * @param value variable value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    public TelbetixVariableType getType() {
        return type;
    }

    public void setType(TelbetixVariableType type) {
        this.type = type;
    }

    /**
     * Goes through fromString, so an unknown or null string sets the type to null and discards the
     * SCH default instead of keeping it.
     */
    public void setType(String type) {
        this.type = TelbetixVariableType.fromString(type);
    }
}
