package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * <p>Interface for representing the violation of an Integrity Constraint.
 */
public interface ConstraintViolation<T> {
	/**
	 * Return the constraint which is violated
	 *
	 * @return the constraint which is violated
	 */
	public Constraint getConstraint();

	/**
	 * Return the set of contexts where this violation occurs
	 * @return the contexts of the violation
	 */
	public Collection<URI> getActiveGraph();

	/**
	 * Return an iterator over all of statements of triples causing this constraint violation.
	 *
	 * @return the statements causing the constraint violation
	 */
	public Iteration<T, StardogException> getViolations() throws StardogException;
}
