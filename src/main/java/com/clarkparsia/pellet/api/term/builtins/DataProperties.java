/*
 * Holds one shared NamedDataProperty constant for owl:topDataProperty; the private constructor
 * keeps the class from being instantiated.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;

/**
 * <p>The built-in data property of OWL.</p>
 */
public final class DataProperties {

	private DataProperties() {
	}

	public static final NamedDataProperty TOP = new NamedDataProperty("http://www.w3.org/2002/07/owl#topDataProperty");
}
