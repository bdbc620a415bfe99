/*
 * Holds one shared NamedObjectProperty constant for owl:topObjectProperty; the private constructor
 * keeps the class from being instantiated.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;

/**
 * <p>The built-in object property of OWL.</p>
 */
public final class ObjectProperties {

	private ObjectProperties() {
	}

	public static final NamedObjectProperty TOP = new NamedObjectProperty("http://www.w3.org/2002/07/owl#topObjectProperty");
}
