package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes the field a column computed over each group: COUNT of its rows, or SUM or AVG of the
 * first source field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CubeMeasure {

    String function() default "COUNT";

    String[] sourceFields() default {};
}
