package com.clarkparsia.stardog.snarl.icv.client;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.snarl.client.Client;
import com.clarkparsia.stardog.snarl.server.SNARL;

import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * Client operations for integrity constraint validation. Each method maps to one ICV packet type
 * handled by ICVServerFunction.
 */
public interface ICVSNARLClient extends Client {

	/**
	 * Add the set of constraints to the current database
	 *
	 * @param theContext the connection context
	 * @param theConstraints a set of constraints
	 * @throws StardogException
	 */
	void addConstraints(SNARL.ConnectionContext theContext, StatementSource<? extends Exception> theConstraints) throws StardogException;

	/**
	 * Remove a set of constraints to the current database
	 * @param theContext the connection context
	 * @param theConstraints a set of constraints
	 * @throws StardogException
	 */
	void removeConstraints(SNARL.ConnectionContext theContext, StatementSource<? extends Exception> theConstraints) throws StardogException;

	/**
	 * Remove all constraints from the current database
	 * @param theContext the connection context
	 * @throws StardogException
	 */
	void clearConstraints(SNARL.ConnectionContext theContext) throws StardogException;

	/**
	 * Retrieve all the constraints of the current database
	 * @param theContext the connection context
	 * @throws StardogException
	 */
	Iterable<Constraint> getConstraints(SNARL.ConnectionContext theContext) throws StardogException;

	/**
	 * Return the list of all violations of the repository.
	 * @param theContext the connection context
	 * @throws StardogException
	 */

	Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(SNARL.ConnectionContext theContext, Collection<URI> theGraphs, Constraint[] theConstraints) throws StardogException;

	/**
	 * Return true if there are no constraint violations in the current database, false otherwise.
	 *
	 * @param theContext the connection context
	 * @throws StardogException
	 */
	boolean isValid(SNARL.ConnectionContext theContext, Collection<URI> theGraphs, Constraint[] theConstraints) throws StardogException;

	/**
	 * Returns the server's string conversion of a single constraint over the given contexts.
	 * theGraphs must not be null, or the call fails with IllegalArgumentException before
	 * anything is sent.
	 */
	String convertConstraint(SNARL.ConnectionContext theContext, Collection<URI> theGraphs, Constraint theConstraint) throws StardogException;
}
