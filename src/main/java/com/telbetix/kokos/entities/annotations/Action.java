package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An action of an entity: the fun it executes, with its description and icon.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Action {

    String name();

    String exec();

    String description() default "";

    String i() default "";
}
