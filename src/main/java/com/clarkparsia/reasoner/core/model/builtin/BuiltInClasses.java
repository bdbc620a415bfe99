package com.clarkparsia.reasoner.core.model.builtin;

import com.clarkparsia.reasoner.core.model.expression.NamedClass;

import org.openrdf.model.vocabulary.OWL;

/**
 * <p>The classes built into OWL: the top and bottom of every class hierarchy.</p>
 */
public final class BuiltInClasses {

	public static final NamedClass THING = new NamedClass(OWL.THING.stringValue());

	public static final NamedClass NOTHING = new NamedClass(OWL.NAMESPACE + "Nothing");

	private BuiltInClasses() {
	}
}
