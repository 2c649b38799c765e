/*
 * Base of attribute mappings; Jackson picks the subtype from "type", and a mapping without "type"
 * is read as a column field.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where an attribute is kept in its data source.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ColumnFieldDefinition.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ColumnFieldDefinition.class, name = "column")
})
public abstract class MappingDefinition {

    // This is a plain cast that throws ClassCastException on any other subtype.
    public ColumnFieldDefinition asColumnField() {
        return (ColumnFieldDefinition) this;
    }
}
