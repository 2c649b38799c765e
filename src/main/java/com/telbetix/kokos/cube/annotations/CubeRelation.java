package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An entity class joined to the cube rows: each row takes the attributes it lacks from the first
 * entity that meets all conditions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface CubeRelation {

    String entity();

    CubeCondition[] conditions();
}
