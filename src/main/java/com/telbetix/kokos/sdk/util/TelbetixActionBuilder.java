/*
 * Fluent builder for a TelbetixAction. build returns the same instance that exec filled, so an
 * exec call made after build still changes that action.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

public class TelbetixActionBuilder {

    private final TelbetixAction action = new TelbetixAction();

    public static TelbetixActionBuilder builder() {
        return new TelbetixActionBuilder();
    }

    public TelbetixActionBuilder exec(String exec) {
        action.setExec(exec);
        return this;
    }

    public TelbetixAction build() {
        return action;
    }
}
