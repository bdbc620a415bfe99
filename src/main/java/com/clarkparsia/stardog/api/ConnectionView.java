package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

/**
 * <p>Provides a view of one kind of connection as another kind of connection, e.g. a SNARL connection as a
 * {@link com.clarkparsia.stardog.api.reasoning.ReasoningConnection}.  The views are registered through Guice
 * and looked up by {@link ConnectionViews}.</p>
 *
 * @param <C> the type of connection viewed
 * @param <V> the type of the view
 */
public interface ConnectionView<C extends Connection, V extends Connection> {

	/**
	 * @param theConnection the connection to view
	 * @return the view of the connection
	 * @throws StardogException if the view cannot be created
	 */
	public V as(C theConnection) throws StardogException;

	/**
	 * @param theConnection the connection to view
	 * @param theView the type of the requested view
	 * @return true if this can provide a view of the given type for the connection
	 */
	public boolean canView(Connection theConnection, Class<? extends Connection> theView);
}
