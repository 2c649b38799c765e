package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A test of an attribute against a value: EQ, NE, GT, LT, GE, LE, SC (contains), NS (does not
 * contain), BG (begins with) or ED (ends with).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface CubeFilterItem {

    String field();

    String operator();

    String value();
}
