package com.clarkparsia.reasoner.core.model.expression;

/**
 * <p>A term that stands for a node of the data: an individual or a literal.</p>
 */
public abstract class NodeTerm extends Expression {

	protected NodeTerm(final String theName) {
		super(theName);
	}
}
