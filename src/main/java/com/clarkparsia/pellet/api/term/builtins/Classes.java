/*
 * Holds one shared NamedClass constant for owl:Thing; the private constructor blocks instances.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * <p>The built-in class of OWL.</p>
 */
public final class Classes {

	private Classes() {
	}

	public static final NamedClass THING = new NamedClass("http://www.w3.org/2002/07/owl#Thing");
}
