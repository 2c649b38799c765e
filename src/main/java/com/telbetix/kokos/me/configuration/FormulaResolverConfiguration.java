package com.telbetix.kokos.me.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How formulas are resolved: how many instances each batch of FRM.BAT takes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaResolverConfiguration {

    private int batchSize = 100;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
