package com.telbetix.jardis.jariko.commons;

import java.nio.file.Path;
import java.util.Objects;

/**
 * (Subclass) of jardis program finder dedicated at user.
 *
 */
public class UserProgramFinder extends JardisProgramFinder {

	public UserProgramFinder(Path path) {
		super(path);
	}

	public Path getPath() {

		// Fails with NullPointerException naming getDirectory() when no directory is set.
		return Objects.requireNonNull(this.getDirectory(), "getDirectory() is null").toPath();
	}
}
