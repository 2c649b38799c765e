package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An attribute of a slice, named as the field; its data type follows the field type (String,
 * Integer, Long, BigDecimal, Boolean). The secondary name defaults to the field name; in a table
 * slice, the column defaults to the field name and the table to the slice's table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Oav {

    String description() default "";

    String secondaryName() default "";

    String entityType() default "";

    String entityParameter() default "";

    String column() default "";

    String table() default "";
}
