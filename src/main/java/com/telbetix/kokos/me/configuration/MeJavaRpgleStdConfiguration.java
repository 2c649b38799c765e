package com.telbetix.kokos.me.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The configuration of this micro executor, read from the same file as the SDK's.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MeJavaRpgleStdConfiguration {

    private FormulaResolverConfiguration resolver;

    public FormulaResolverConfiguration getResolver() {
        return resolver;
    }

    public void setResolver(FormulaResolverConfiguration resolver) {
        this.resolver = resolver;
    }
}
