package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter sent to the service of a service slice.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ServiceParameter {

    String name();

    String value();
}
