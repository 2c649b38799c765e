package com.telbetix.kokos.program;

import com.telbetix.kokos.util.Genericua3JAX_VAR;

/**
 * A program that prints the variable it is given, as RPG code calls such programs.
 */
public class Bua3JAXT extends Genericua3JAX_VAR {

    public Bua3JAXT() {
        setProgramName("B£JAXT");
    }
}
