/*
 * Fluent builder for one TelbetixSetup. It sets the operations and hands on the setup attributes
 * of a component type, and build returns that same setup.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixSetupOperation;

import java.util.Map;

public class TelbetixSetupBuilder {

    private final TelbetixSetup setup = new TelbetixSetup();

    public static TelbetixSetupBuilder builder() {
        return new TelbetixSetupBuilder();
    }

    public TelbetixSetupBuilder operations(TelbetixSetupOperation operations) {
        setup.setOperations(operations);
        return this;
    }

    public TelbetixSetupBuilder componentSetup(String componentType, Map<String, String> setupAttributes) {
        // Each call passes one component type together with its attribute map to the setup.
        setup.setComponentSetup(componentType, setupAttributes);
        return this;
    }

    public TelbetixSetup build() {
        return setup;
    }
}
