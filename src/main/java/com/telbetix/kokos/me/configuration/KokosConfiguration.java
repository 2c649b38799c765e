package com.telbetix.kokos.me.configuration;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.me.variable.TelbetixVariableCallback;

/**
 * Holds this micro executor's configuration once the start has read it, and gives the SCP
 * scripts the resolver of their variables.
 */
public class KokosConfiguration {

    private static final KokosConfiguration INSTANCE = new KokosConfiguration();

    private MeJavaRpgleStdConfiguration configuration;

    public static KokosConfiguration getInstance() {
        return INSTANCE;
    }

    public void initConfiguration(MeJavaRpgleStdConfiguration configuration) {
        this.configuration = configuration;
        KokosScpConfiguration.getInstance().setVariableCallback(new TelbetixVariableCallback());
    }

    public MeJavaRpgleStdConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The formula resolver's configuration, or null when the configuration file has none.
     */
    public FormulaResolverConfiguration getResolver() {
        return configuration == null ? null : configuration.getResolver();
    }
}
