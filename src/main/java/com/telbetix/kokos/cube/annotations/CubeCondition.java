package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The cube row's attribute {@code field} equals the related entity's attribute {@code value}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface CubeCondition {

    String field();

    String value();
}
