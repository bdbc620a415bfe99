/*
 * Sesame factory that builds Stardog repositories from a StardogRepositoryConfig. It also defines
 * the predicate under which that config stores its connection string.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Preconditions;

import org.openrdf.model.URI;
import org.openrdf.repository.Repository;
import org.openrdf.repository.config.RepositoryConfigException;
import org.openrdf.repository.config.RepositoryFactory;
import org.openrdf.repository.config.RepositoryImplConfig;

/**
 * <p>Factory for creating Stardog-backed Sesame {@link Repository}s</p>
 *
 * @see StardogRepository
 */
public final class StardogRepositoryFactory implements RepositoryFactory {

	/**
	 * This predicate is shared by StardogRepositoryConfig.export and parse; changing it makes
	 * configuration graphs written earlier unreadable.
	 */
	public static final URI connectionString = StardogValueFactory.instance().createURI("http://sesame.stardog.com/connectionString");

	/**
	 * @inherit
	 */
	public String getRepositoryType() {
		return "stardog";
	}

	/**
	 * @inherit
	 */
	public RepositoryImplConfig getConfig() {
		return new StardogRepositoryConfig();
	}

	/**
	 * @inherit
	 */
	public Repository getRepository(RepositoryImplConfig theConfig) throws RepositoryConfigException {
		// Any other config type fails with IllegalArgumentException. validate is not called here,
		// so the stored connection string goes straight to ConnectionConfiguration.from.
		Preconditions.checkArgument(theConfig instanceof StardogRepositoryConfig,
		                            "Must provide an instance of StardogRepositoryConfig");

		StardogRepositoryConfig aConfig = (StardogRepositoryConfig) theConfig;

		return new StardogRepository(ConnectionConfiguration.from(aConfig.getConnectionString()));
	}
}
