package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Removes data from a database through a {@link Connection}.</p>
 *
 */
public interface Remover {

	/**
	 * @param theStatement the statement to remove, from its own context
	 * @return this remover
	 * @throws StardogException if the statement cannot be removed
	 */
	public Remover statement(Statement theStatement) throws StardogException;

	/**
	 * Remove the statements matching a pattern from the given contexts; null positions match anything.
	 *
	 * @return this remover
	 * @throws StardogException if the statements cannot be removed
	 */
	public Remover statements(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws StardogException;

	/**
	 * @param theContext the context whose statements are all removed
	 * @return this remover
	 * @throws StardogException if the context cannot be cleared
	 */
	public Remover context(Resource theContext) throws StardogException;

	/**
	 * Remove the statements of a graph from each of the given contexts, or from the contexts of its statements when
	 * none is given.
	 *
	 * @return this remover
	 * @throws StardogException if the graph cannot be removed
	 */
	public Remover graph(Graph theGraph, Resource... theContexts) throws StardogException;

	/**
	 * Remove all statements of the database.
	 *
	 * @return this remover
	 * @throws StardogException if the database cannot be cleared
	 */
	public Remover all() throws StardogException;

	/**
	 * @param theQuery a graph query whose results are removed
	 * @return this remover
	 * @throws StardogException if the results cannot be removed
	 */
	public Remover query(Query theQuery) throws StardogException;

	/**
	 * @return an object for removing data read from files and streams
	 * @throws StardogException if the connection is closed
	 */
	public IO io() throws StardogException;
}
