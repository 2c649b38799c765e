package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Items that must all match, joined to the other filters by the operator AND or OR.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface CubeFilter {

    String operator() default "AND";

    CubeFilterItem[] items();
}
