package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The query criteria of a cube: its filters, the attribute the rows are sorted by (none when
 * blank) with the direction, and the most rows (all when negative).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CubeQuery {

    CubeFilter[] filters() default {};

    String orderBy() default "";

    String direction() default "ASC";

    int limit() default -1;
}
