package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a service method: the component and function that reach it, and its parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocsServiceMethod {

    String component() default "";

    String function() default "";

    String description() default "";

    DocsServiceParam obj1() default @DocsServiceParam(param = "");

    DocsServiceParam obj2() default @DocsServiceParam(param = "");

    DocsServiceParam[] p() default {};

    DocsServiceParam[] input() default {};
}
