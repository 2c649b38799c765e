package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a Java program that stands for an RPG copy: the copy, what it does, and whether its
 * interface was changed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocsDopedCopy {

    String copy();

    String description() default "";

    boolean changed() default false;
}
