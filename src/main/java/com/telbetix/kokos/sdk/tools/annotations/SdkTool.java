/*
 * Marks a tool class with a name and description kept at runtime, so tools can be found by
 * reflection.
 */
package com.telbetix.kokos.sdk.tools.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes an SDK tool.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkTool {

    String name();

    String description();
}
