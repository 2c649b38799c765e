// Stand-in for the RPG interpreter's description of an API.
package com.telbetix.rpgparser.parsing.ast;

public class ApiDescriptor {
}
