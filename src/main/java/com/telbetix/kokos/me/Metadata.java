package com.telbetix.kokos.me;

/**
 * The version and revision this micro executor reports at start.
 */
public class Metadata {

    public static final String VERSION = "1.0.0-SNAPSHOT";
    public static final String REVISION = "main";
}
