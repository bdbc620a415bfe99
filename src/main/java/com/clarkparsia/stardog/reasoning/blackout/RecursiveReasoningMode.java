/*
 * Recursive reasoning modes; the mutable static CURRENT selects one, initially PROPERTY_PATHS.
 */
package com.clarkparsia.stardog.reasoning.blackout;

public enum RecursiveReasoningMode {
	NONE,

	ONLY_QSQ,

	PARTIAL_QSQ,

	PROPERTY_PATHS;

	public static RecursiveReasoningMode CURRENT = PROPERTY_PATHS;
}
