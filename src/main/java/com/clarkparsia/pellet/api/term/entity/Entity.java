package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.function.Expression;

/**
 * <p>A term named by an IRI.</p>
 */
public interface Entity extends Expression {

	/**
	 * @return the IRI
	 */
	String getName();
}
