package com.telbetix.kokos.entities.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A slice served by the funs of the named service, which receives the parameters in P.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceDataSource {

    String name();

    ServiceParameter[] serviceParameters() default {};
}
