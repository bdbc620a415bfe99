package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.IO;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * ICValidator provides access to the constraint validation components of Stardog
 */
public interface ICValidator {
	/**
	 * Return a stream to add constraints to the {@link ConnectionView}
	 *
	 * @return a stream to add constraints
	 * @throws StardogException
	 */
	IO addConstraints() throws StardogException;

	/**
	 * Add the given constraint(s) to be checked on data changes
	 *
	 * @param constraints the constraints to enforce
	 * @throws StardogException
	 */
	void addConstraint(Constraint ... constraints) throws StardogException;

	/**
	 * Return a {@code IO} to remove constraints to the {@link ConnectionView}
	 *
	 * @return a stream to remove constraints
	 * @throws StardogException
	 */
	IO removeConstraints() throws StardogException;

	/**
	 * Remove the given constraint(s) from being enforced
	 *
	 * @param constraints constraints to remove
	 * @throws StardogException
	 */
	void removeConstraint(Constraint ... constraints) throws StardogException;

	/**
	 * Returns true if the data is valid with respect to the checked constraints
	 * @return true if data valid for checked constraints
	 * @throws StardogException
	 */
	boolean isValid(Constraint ... constraints) throws StardogException;

	/**
	 * Returns true if the data is valid with respect to the checked constraints
	 * @return true if data valid for checked constraints
	 * @throws StardogException
	 */
    boolean isValid(Collection<URI> contextURIs, Constraint ... constraints) throws StardogException;

	/**
	 * Returns an Iteration of bindings corresponding to violations of the checked
	 * constraints.
	 *
	 * @param constraints the constraints to get the violation set for
	 * @return violation set
	 */
	Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(Constraint ... constraints) throws StardogException;

	/**
	 * Returns an Iteration of bindings corresponding to violations of the checked
	 * constraints.
	 *
	 * @param constraints the constraints to get the violation set for
	 * @return violation set
	 */
    Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(Collection<URI> contextURIs, Constraint ... constraints) throws StardogException;

	/**
	 * Return the constraints being checked
	 * @return checked constraints
	 * @throws StardogException
	 */
	Set<Constraint> getConstraints() throws StardogException;

	/**
	 * Remove all the constraints
	 * @throws StardogException
	 */
	void clearConstraints() throws StardogException;

	/**
	 * Returns a SPARQL query String corresponding to the specified ExpressionConstraint.
	 *
	 * @param constraint the ExpressionConstraint to convert
	 * @return SPARQL query string corresponding to the specified constraint
	 * @throws StardogException
	 */
	String convertConstraint(Constraint constraint) throws StardogException;

	/**
	 * Returns a SPARQL query String corresponding to the specified ExpressionConstraint.
	 *
	 * @param constraint the ExpressionConstraint to convert
	 * @return SPARQL query string corresponding to the specified constraint
	 * @throws StardogException
	 */
	String convertConstraint(Collection<URI> contextURIs, final Constraint constraint) throws StardogException;
}
