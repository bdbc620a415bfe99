package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A data range term: a named datatype or a variable over datatypes.</p>
 */
public abstract class DataRange extends Expression {

	protected DataRange(final String theName) {
		super(theName);
	}
}
