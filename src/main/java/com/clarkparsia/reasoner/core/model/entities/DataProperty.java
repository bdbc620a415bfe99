/*
 * Represents a named data property; it inherits the data property axiom builders and reports its
 * IRI through both name and getName.
 */
package com.clarkparsia.reasoner.core.model.entities;

import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.NamedEntity;

/**
 * <p>A data property named by an IRI.</p>
 */
public final class DataProperty extends DataPropertyExpression implements NamedEntity {

	public DataProperty(final String theIri) {
		super(theIri);
	}

	@Override
	public String name() {
		return getName();
	}
}
