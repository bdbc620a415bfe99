/*
 * Asked by RotatingFileLogWriter before each write whether the given file must be rotated first.
 */
package com.clarkparsia.stardog.logging;

import java.io.File;

public interface FileRotationStrategy {
	boolean needsRotation(File theFile);
}
