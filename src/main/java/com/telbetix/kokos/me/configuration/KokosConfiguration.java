package com.telbetix.kokos.me.configuration;

/**
 * Holds this micro executor's configuration once the start has read it.
 */
public class KokosConfiguration {

    private static final KokosConfiguration INSTANCE = new KokosConfiguration();

    private MeJavaRpgleStdConfiguration configuration;

    public static KokosConfiguration getInstance() {
        return INSTANCE;
    }

    public void initConfiguration(MeJavaRpgleStdConfiguration configuration) {
        this.configuration = configuration;
    }

    public MeJavaRpgleStdConfiguration getConfiguration() {
        return configuration;
    }
}
