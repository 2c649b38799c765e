/*
 * Describes one slice as Jackson reads it: its type, parameter and key attribute, its attribute
 * definitions in order, and the data source holding them.
 */
package com.telbetix.kokos.entities.model.definition;

import java.util.LinkedHashMap;

/**
 * The part of an entity that one data source holds: its attributes, keyed by the entity's id
 * attribute.
 */
public class EntitySliceDefinition {

    private String type;
    private String parameter;
    private String keyOav;
    /**
     * The LinkedHashMap keeps the attribute order, which EntityDefinition.getOavs carries into its
     * merged map.
     */
    private LinkedHashMap<String, OavDefinition> oavs = new LinkedHashMap<>();
    /**
     * Jackson picks TableDataSourceDefinition or ServiceDataSourceDefinition from the "type"
     * property. asTableDataSource and asServiceDataSource are plain casts, so calling the one that
     * does not match the subtype throws ClassCastException.
     */
    private DataSourceDefinition dataSourceDefinition;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getKeyOav() {
        return keyOav;
    }

    public void setKeyOav(String keyOav) {
        this.keyOav = keyOav;
    }

    public LinkedHashMap<String, OavDefinition> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String, OavDefinition> oavs) {
        this.oavs = oavs;
    }

    public DataSourceDefinition getDataSourceDefinition() {
        return dataSourceDefinition;
    }

    public void setDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
        this.dataSourceDefinition = dataSourceDefinition;
    }
}
