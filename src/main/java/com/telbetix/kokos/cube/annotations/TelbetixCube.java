package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a cube DSL class: the cube's name (its cache key), description, the entity class its rows
 * come from (e.g. CNCLI) and the relations that join other entity classes to the rows.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TelbetixCube {

    String name();

    String description() default "";

    String entity();

    CubeRelation[] relations() default {};
}
