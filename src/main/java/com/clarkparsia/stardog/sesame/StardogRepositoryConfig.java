/*
 * Holds the one setting a Stardog repository needs, its connection string, and moves it to and
 * from a Sesame configuration graph. export writes the string as a literal under the factory's
 * connectionString predicate, and parse reads it back from the same predicate, so the two
 * round-trip. validate only checks that a value was set before the factory uses it.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.util.GraphUtil;
import org.openrdf.model.util.GraphUtilException;
import org.openrdf.repository.config.RepositoryConfigException;
import org.openrdf.repository.config.RepositoryImplConfigBase;

/**
 * <p>Configuration of the {@link StardogRepository}</p>
 */
public final class StardogRepositoryConfig extends RepositoryImplConfigBase {

	/**
	 * The connection string
	 */
	private String connectionString;

	/**
	 * Sets the connection string
	 * @param theString the connection string
	 */
	public void setConnectionString(String theString) {
		connectionString = theString;
	}

	/**
	 * Returns the connection string
	 * @return the connection string
	 */
	public String getConnectionString() {
		return this.connectionString;
	}

	/**
	 * @inherit
	 */
	public void validate() throws RepositoryConfigException {
		// Only null is rejected; an empty string passes validation.
		if (connectionString == null) {
			throw new RepositoryConfigException("You must specify a connection string");
		}
	}

	/**
	 * @inherit
	 */
	public Resource export(Graph theGraph) {
		Resource aRes = super.export(theGraph);

		// Nothing is written while the string is unset, so parsing the exported graph later leaves
		// the string null.
		if (getConnectionString() != null) {
			theGraph.add(aRes,
			             StardogRepositoryFactory.connectionString,
			             StardogValueFactory.instance().createLiteral(getConnectionString()));
		}

		return aRes;
	}	

	/**
	 * @inherit
	 */
	public void parse(Graph theGraph, Resource theResource) throws RepositoryConfigException {
		super.parse(theGraph, theResource);

		try {
			Literal aValue = GraphUtil.getOptionalObjectLiteral(theGraph,
			                                                    theResource,
			                                                    StardogRepositoryFactory.connectionString);
			// A missing literal leaves any earlier value in place rather than clearing it; a
			// GraphUtilException, for example from a value that is not a single literal, becomes a
			// RepositoryConfigException.
			if (aValue != null) {
				setConnectionString(aValue.getLabel());
			}
		}
		catch (GraphUtilException e) {
			throw new RepositoryConfigException(e.getMessage(), e);
		}
	}
}
