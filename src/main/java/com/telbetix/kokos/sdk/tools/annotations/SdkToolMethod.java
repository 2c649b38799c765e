package com.telbetix.kokos.sdk.tools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a method of an SDK tool: what it does, its parameters and the class it returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SdkToolMethod {

    String description();

    Param[] params() default {};

    String returns() default "void";

    /**
     * A parameter of the method, with its class name.
     */
    @interface Param {

        String name();

        String description();

        String type();
    }
}
