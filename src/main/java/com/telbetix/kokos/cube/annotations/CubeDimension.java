package com.telbetix.kokos.cube.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes the field a column the rows are grouped by: the attribute {@code fieldToGroup} (the field's
 * name when blank), or the function CONCAT of the source fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CubeDimension {

    String fieldToGroup() default "";

    String functionToCompute() default "";

    String[] sourceFields() default {};
}
