package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A SPARQL query on a database, created by {@link Connection#query(String)}.  Variables of the query can be
 * bound to values with the parameter methods, and the number of results limited, before the query is executed
 * with the execute method matching its form.</p>
 *
 */
public interface Query {

	/**
	 * @return true if this is an ASK query
	 */
	public boolean isAsk();

	/**
	 * @return true if this is a CONSTRUCT or DESCRIBE query
	 */
	public boolean isGraph();

	/**
	 * @return true if this is a SELECT query
	 */
	public boolean isSelect();

	/**
	 * Execute an ASK query.
	 *
	 * @return the answer of the query
	 * @throws StardogException if this is not an ASK query or it cannot be evaluated
	 */
	public boolean executeAsk() throws StardogException;

	/**
	 * Execute a CONSTRUCT or DESCRIBE query.
	 *
	 * @return the statements of the answer
	 * @throws StardogException if this is not a graph query or it cannot be evaluated
	 */
	public GraphQueryResult executeGraph() throws StardogException;

	/**
	 * Execute a SELECT query.
	 *
	 * @return the bindings of the answer
	 * @throws StardogException if this is not a SELECT query or it cannot be evaluated
	 */
	public TupleQueryResult executeSelect() throws StardogException;

	/**
	 * @return the query plan the database uses to evaluate this query
	 * @throws StardogException if the query cannot be explained
	 */
	public String explain() throws StardogException;

	/**
	 * @param theLimit the maximum number of results, -1 for no limit
	 * @return this query
	 */
	public Query limit(long theLimit);

	/**
	 * @param theOffset the number of results to skip, -1 for none
	 * @return this query
	 */
	public Query offset(long theOffset);

	/**
	 * Bind a variable to a value, converted to an RDF value by its type; a null value removes the binding.
	 *
	 * @return this query
	 */
	public Query parameter(String theName, Object theValue);

	/**
	 * Bind a variable to an RDF value.
	 *
	 * @return this query
	 */
	public Query parameter(String theName, Value theValue);

	public Query parameter(String theName, int theValue);

	public Query parameter(String theName, long theValue);

	public Query parameter(String theName, float theValue);

	public Query parameter(String theName, double theValue);

	public Query parameter(String theName, short theValue);

	public Query parameter(String theName, boolean theValue);

	public Query parameter(String theName, byte theValue);

	/**
	 * Bind a variable to an xsd:string literal.
	 *
	 * @return this query
	 */
	public Query parameter(String theName, String theValue);

	/**
	 * Bind a variable to an xsd:date literal.
	 *
	 * @return this query
	 */
	public Query parameter(String theName, Date theValue);

	public Query parameter(String theName, GregorianCalendar theValue);

	/**
	 * Bind a variable to an xsd:anyURI literal.
	 *
	 * @return this query
	 */
	public Query parameter(String theName, URI theValue);
}
