/*
 * Holds a service class name and its named parameters as read from JSON. getServiceAnnotation
 * rebuilds them as instances of the ServiceDataSource and ServiceParameter annotation interfaces,
 * which the two private records implement.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.entities.annotations.ServiceDataSource;
import com.telbetix.kokos.entities.annotations.ServiceParameter;

import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;

/**
 * A slice served by the funs of a service, with the parameters sent to it.
 */
public class ServiceDataSourceDefinition extends DataSourceDefinition {

    private String name;
    /**
     * The LinkedHashMap keeps the parameters in the order they were read, and that order becomes
     * the order of the annotation's array.
     */
    private LinkedHashMap<String, String> serviceParameters = new LinkedHashMap<>();

    /**
     * The service class name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedHashMap<String, String> getServiceParameters() {
        return serviceParameters;
    }

    public void setServiceParameters(LinkedHashMap<String, String> serviceParameters) {
        this.serviceParameters = serviceParameters;
    }

    /**
     * The name and parameters as the annotation that declares a service slice.
     */
    @JsonIgnore
    public ServiceDataSource getServiceAnnotation() {
        // Example: {A=1, B=2} becomes [Parameter(A, 1), Parameter(B, 2)].
        ServiceParameter[] parameters = serviceParameters.entrySet().stream()
                .map(e -> new Parameter(e.getKey(), e.getValue()))
                .toArray(ServiceParameter[]::new);
        // A new instance is built on every call; @JsonIgnore keeps it out of serialization.
        return new Service(name, parameters);
    }

    /**
     * The record's accessors name() and serviceParameters() serve as the annotation's members.
     * annotationType has to be written by hand because a record is not a compiled annotation.
     */
    private record Service(String name, ServiceParameter[] serviceParameters) implements ServiceDataSource {

        @Override
        public Class<? extends Annotation> annotationType() {
            return ServiceDataSource.class;
        }
    }

    private record Parameter(String name, String value) implements ServiceParameter {

        @Override
        public Class<? extends Annotation> annotationType() {
            return ServiceParameter.class;
        }
    }
}
