// Stand-in for the RPG interpreter's run configuration, which this stand-in does not need.
package com.telbetix.rpgparser.execution;

public class Configuration {
}
