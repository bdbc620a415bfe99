package com.clarkparsia.stardog.icv;

import java.util.Set;

import org.openrdf.model.Statement;

/**
 * <p>Abstract definition of an integrity constraint.</p>
 */
abstract class AbstractConstraint implements Constraint {
	abstract Set<Statement> statements();

	/**
	 * Return a string which is the representation of the constraint
	 *
	 * @return the string representation of the constraint
	 */
	abstract String asString();

	/**
	 * Defaults to null; subclasses backed by an axiom override this and return it.
	 */
	ViolationQuery axiom() {
		return null;
	}
}
