package com.clarkparsia.stardog.query;

import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.StardogException;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Interface for a top level query operator
 *
 * 
 */
public interface IndexQuery {
	/** flag passed to limit to indicate no limit should be used */
	public static final long NO_LIMIT = -1;

	/** flag passed to offset to indicate no offset should be used */
	public static final long NO_OFFSET = -1;

	/**
	 * Test if the query is an ASK query
	 *
	 * @return true if the query is an ASK, otherwise false
	 */
	public boolean isAsk();

	/**
	 * Test if the query is an GRAPH query
	 *
	 * @return true if the query is a GRAPH query, otherwise false
	 */
	public boolean isGraph();

	/**
	 * Test if the query is an SELECT query
	 *
	 * @return true if the query is an SELECT, otherwise false
	 */
	public boolean isSelect();

	/**
	 * Execute a boolean query
	 *
	 * @return The boolean query result
	 * @throws com.clarkparsia.stardog.StardogException if there is an exception during query execution
	 */
	public BooleanQueryResult executeAsk() throws StardogException;

	/**
	 * Execute a graph query
	 *
	 * @return The graph query result
	 * @throws com.clarkparsia.stardog.StardogException if there is an exception during query execution
	 */
	public GraphQueryResult executeGraph() throws StardogException;

	/**
	 * Execute a select query
	 *
	 * @return the tuple query result
	 * @throws com.clarkparsia.stardog.StardogException if there is an exception during query execution
	 */
	public TupleQueryResult executeSelect() throws StardogException;

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, Value value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, int value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, long value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, float value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, double value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, short value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, boolean value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, byte value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, String value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, Date value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, GregorianCalendar value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, URI value);

	/**
	 * Assign a parameter to the provided value
	 *
	 * @param arg the name of the parameter to bind
	 * @param value the value to set the parameter to
	 * @return this query
	 */
	public IndexQuery parameter(String arg, Object value);

	/**
	 * Assign a limit to the maximum number of results to return from the query
	 *
	 * @param limit the limit to use with the query
	 * @return this query
	 */
	public IndexQuery limit(long limit);

	/**
	 * Assign a offset to the index or graph result
	 *
	 * @param offset the offset to use with the query
	 * @return this query
	 */
	public IndexQuery offset(long offset);

	/**
	 * Return an explanation of the query
	 *
	 * @return an explanation of the query
	 * @throws com.clarkparsia.stardog.StardogException if there is an exception getting the query plan
	 */
	public String explain() throws StardogException;
}
