package com.clarkparsia.stardog.api;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.google.common.base.Function;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Reads statements from a database through a {@link Connection}.  The subject, predicate, object and context
 * set on the getter form the pattern the statements must match; a position which is not set matches anything.</p>
 *
 */
public interface Getter {

	/**
	 * @param theSubject the subject the statements must have, or null for any
	 * @return this getter
	 */
	public Getter subject(Resource theSubject);

	/**
	 * @param thePredicate the predicate the statements must have, or null for any
	 * @return this getter
	 */
	public Getter predicate(URI thePredicate);

	/**
	 * @param theObject the object the statements must have, or null for any
	 * @return this getter
	 */
	public Getter object(Value theObject);

	/**
	 * @param theContext the context the statements must be in, or null for the default graph
	 * @return this getter
	 */
	public Getter context(Resource theContext);

	/**
	 * Set the whole pattern and return the matching statements.
	 *
	 * @return the statements matching the pattern
	 * @throws StardogException if the statements cannot be read
	 */
	public Iteration<Statement, StardogException> iterator(Resource theSubject, URI thePredicate, Value theObject, Resource theContext) throws StardogException;

	/**
	 * @return the statements matching the pattern
	 * @throws StardogException if the statements cannot be read
	 */
	public Iteration<Statement, StardogException> iterator() throws StardogException;

	/**
	 * @param theFunction the function applied to each statement
	 * @return the results of the function on the statements matching the pattern
	 * @throws StardogException if the statements cannot be read
	 */
	public <O> Iteration<O, StardogException> iterator(Function<Statement, O> theFunction) throws StardogException;

	/**
	 * Return the single statement of a pattern whose subject, predicate and object are all set.
	 *
	 * @return the statement, or null if the database does not contain it
	 * @throws StardogException if a position of the pattern is not set or the statement cannot be read
	 */
	public Statement statement() throws StardogException;

	/**
	 * @return all statements matching the pattern, in memory
	 * @throws StardogException if the statements cannot be read
	 */
	public Graph graph() throws StardogException;

	/**
	 * Clear the pattern.
	 *
	 * @throws StardogException if the getter cannot be reset
	 */
	public void reset() throws StardogException;
}
