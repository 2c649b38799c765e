package com.telbetix.kokos.entities.model.definition;

/**
 * An attribute of an entity: its description, its other name (used by GraphQL), the object type
 * and parameter of its values, its data type and where its data source keeps it.
 */
public class OavDefinition {

    private String description;
    private String secondaryName;
    private String entityType = "";
    private String entityParameter = "";
    private DataTypeDefinition dataType;
    private MappingDefinition mapping;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityParameter() {
        return entityParameter;
    }

    public void setEntityParameter(String entityParameter) {
        this.entityParameter = entityParameter;
    }

    public DataTypeDefinition getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeDefinition dataType) {
        this.dataType = dataType;
    }

    public MappingDefinition getMapping() {
        return mapping;
    }

    public void setMapping(MappingDefinition mapping) {
        this.mapping = mapping;
    }
}
