/*
 * Wraps another Connection and forwards each call to the one returned by getConnection, keeping no
 * state of its own. Subclasses extend it to add behaviour, such as pool hooks or search, while all
 * connection work still happens on the delegate.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.Remover;

public class DelegatingConnection implements Connection {
	private final Connection connection;

	public DelegatingConnection(final Connection connection) {
		this.connection = connection;
	}

	/**
	 * Every forwarding method reads the delegate through this accessor rather than the field, so
	 * overriding it redirects all of them.
	 */
	protected Connection getConnection() {
		return connection;
	}

	public <T extends Connection> T as(final Class<T> cls) throws StardogException {
		// The conversion is done by the delegate, so the caller gets whatever the delegate
		// produces, not this wrapper.
		return getConnection().as(cls);
	}

	public Adder add() throws StardogException {
		return getConnection().add();
	}

	public Remover remove() throws StardogException {
		return getConnection().remove();
	}

	public Getter get() throws StardogException {
		return getConnection().get();
	}

	public Query query(final String query) throws StardogException {
		return getConnection().query(query);
	}

	public Query query(final String query, final String baseURI) throws StardogException {
		return getConnection().query(query, baseURI);
	}

	/**
	 * Transaction and lifecycle calls act on the delegate; closing the wrapper closes the wrapped
	 * connection.
	 */
	public void begin() throws StardogException {
		getConnection().begin();
	}

	public void rollback() throws StardogException {
		getConnection().rollback();
	}

	public void commit() throws StardogException {
		getConnection().commit();
	}

	public void close() throws StardogException {
		getConnection().close();
	}

	public boolean isOpen() throws StardogException {
		return getConnection().isOpen();
	}

	public boolean isAutoCommit() throws StardogException {
		return getConnection().isAutoCommit();
	}

	public void setAutoCommit(final boolean autoCommit) throws StardogException {
		getConnection().setAutoCommit(autoCommit);
	}

	public long size() throws StardogException {
		return getConnection().size();
	}

	public Namespaces namespaces() throws StardogException {
		return getConnection().namespaces();
	}
}
