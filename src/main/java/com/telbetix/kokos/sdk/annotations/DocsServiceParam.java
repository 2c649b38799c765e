package com.telbetix.kokos.sdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents one parameter of a service method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DocsServiceParam {

    String param();

    boolean optional() default true;

    String description() default "";
}
