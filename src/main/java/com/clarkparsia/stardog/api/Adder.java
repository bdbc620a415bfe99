package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Adds data to a database through a {@link Connection}.</p>
 *
 */
public interface Adder {

	/**
	 * @param theStatement the statement to add, in its own context
	 * @return this adder
	 * @throws StardogException if the statement cannot be added
	 */
	public Adder statement(Statement theStatement) throws StardogException;

	/**
	 * Add a statement to each of the given contexts, or to the default graph when none is given.
	 *
	 * @return this adder
	 * @throws StardogException if the statement cannot be added
	 */
	public Adder statement(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws StardogException;

	/**
	 * Add a graph to each of the given contexts, or with the contexts of its statements when none is given.
	 *
	 * @return this adder
	 * @throws StardogException if the graph cannot be added
	 */
	public Adder graph(Graph theGraph, Resource... theContexts) throws StardogException;

	/**
	 * @return an object for adding data read from files and streams
	 * @throws StardogException if the connection is closed
	 */
	public IO io() throws StardogException;
}
