/*
 * Represents a named object property and inherits whatever ObjectPropertyExpression offers; name
 * returns the IRI held in getName, so the two never differ.
 */
package com.clarkparsia.reasoner.core.model.entities;

import com.clarkparsia.reasoner.core.model.expression.NamedEntity;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyExpression;

/**
 * <p>An object property named by an IRI.</p>
 */
public final class ObjectProperty extends ObjectPropertyExpression implements NamedEntity {

	public ObjectProperty(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
