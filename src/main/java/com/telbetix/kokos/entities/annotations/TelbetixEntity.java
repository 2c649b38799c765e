package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the class of an ENTITIES source as an entity definition. The class, when it has a data
 * source annotation, is the main slice; its nested classes with one are the other slices. The
 * fields marked {@link Oav} are the attributes of each slice, and the id attribute must be in
 * every slice.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TelbetixEntity {

    String type();

    String parameter() default "";

    String description() default "";

    String idOav();

    String descriptionOav() default "";

    Action[] actions() default {};
}
