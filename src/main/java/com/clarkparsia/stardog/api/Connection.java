package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

/**
 * <p>A connection to a Stardog database.  Data is read through {@link #get()} and {@link #query(String)}, and
 * changed through {@link #add()} and {@link #remove()} within a transaction ({@link #begin()} and
 * {@link #commit()}), unless the connection is in auto-commit mode.</p>
 *
 * <p>Connections are obtained through a {@link ConnectionConfiguration}.</p>
 *
 */
public interface Connection {

	/**
	 * <p>Return a view of this connection as the given type of connection, e.g. a
	 * {@link com.clarkparsia.stardog.api.reasoning.ReasoningConnection}.</p>
	 *
	 * @param theType the type of the view
	 * @return the view of this connection
	 * @throws StardogException if this connection cannot be viewed as the given type
	 */
	public <T extends Connection> T as(Class<T> theType) throws StardogException;

	/**
	 * @return an object for adding data to the database
	 * @throws StardogException if the connection is closed or the adder cannot be created
	 */
	public Adder add() throws StardogException;

	/**
	 * @return an object for removing data from the database
	 * @throws StardogException if the connection is closed or the remover cannot be created
	 */
	public Remover remove() throws StardogException;

	/**
	 * @return an object for reading statements from the database
	 * @throws StardogException if the connection is closed or the getter cannot be created
	 */
	public Getter get() throws StardogException;

	/**
	 * Create a SPARQL query on the database.
	 *
	 * @param theQuery the SPARQL query string
	 * @return the query, ready for execution
	 * @throws StardogException if the query cannot be parsed
	 */
	public Query query(String theQuery) throws StardogException;

	/**
	 * Create a SPARQL query on the database.
	 *
	 * @param theQuery the SPARQL query string
	 * @param theBaseURI the base URI for resolving the relative URIs of the query
	 * @return the query, ready for execution
	 * @throws StardogException if the query cannot be parsed
	 */
	public Query query(String theQuery, String theBaseURI) throws StardogException;

	/**
	 * Begin a transaction.
	 *
	 * @throws StardogException if a transaction is already open or it cannot be started
	 */
	public void begin() throws StardogException;

	/**
	 * Roll back the current transaction, dropping all its changes.
	 *
	 * @throws StardogException if the rollback fails
	 */
	public void rollback() throws StardogException;

	/**
	 * Commit the current transaction.
	 *
	 * @throws StardogException if no transaction is open or the commit fails
	 */
	public void commit() throws StardogException;

	/**
	 * Close this connection.
	 *
	 * @throws StardogException if the connection cannot be closed
	 */
	public void close() throws StardogException;

	/**
	 * @return true if the connection is open
	 * @throws StardogException if the state cannot be determined
	 */
	public boolean isOpen() throws StardogException;

	/**
	 * @return true if every change is committed as soon as it is made
	 * @throws StardogException if the state cannot be determined
	 */
	public boolean isAutoCommit() throws StardogException;

	/**
	 * Set whether every change is committed as soon as it is made.
	 *
	 * @param theAutoCommit the auto-commit mode
	 * @throws StardogException if the mode cannot be changed, e.g. within a transaction
	 */
	public void setAutoCommit(boolean theAutoCommit) throws StardogException;

	/**
	 * @return the number of statements in the database
	 * @throws StardogException if the size cannot be determined
	 */
	public long size() throws StardogException;

	/**
	 * @return the namespaces of the database
	 * @throws StardogException if the namespaces cannot be read
	 */
	public Namespaces namespaces() throws StardogException;
}
