package com.clarkparsia.stardog;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;

/**
 * <p>
 * Provides special, reserved context URIs for use throughout the system but should only be used where expressly indicated,
 * such as the database API, these URIs should not be manually stored explicitly
 * </p>
 *
 */
public final class Contexts {

	/**
	 * Both URIs are created once, at class load, from the shared value factory. Compare them by
	 * equality.
	 */
	public static final URI DEFAULT = StardogValueFactory.instance().createURI("tag:stardog:api:context:default");
	public static final URI ALL = StardogValueFactory.instance().createURI("tag:stardog:api:context:all");

	private Contexts() {}
}
