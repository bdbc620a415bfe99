package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.DatasetImpl;

/**
 * <p>Factory for creating a Jena Model or Dataset from a Stardog connection</p>
 */
public class SDJenaFactory {
	static {
		// Runs once, on first use of this class, so that queries over datasets and models made
		// here reach the Stardog engine.
		StardogQueryEngine.register();
	}
	
	/**
	 * Create a Jena dataset for a Stardog connection
	 *
	 * @param theConn the connection to use in the dataset
	 * @return the dataset that will use the connection
	 * @throws StardogException if there is an error communicating with the connection
	 */
	public static Dataset createDataset(final Connection theConn) throws StardogException {
		// Fails here at creation time rather than at the first query.
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		return DatasetImpl.wrap(new StardogDatasetGraph(theConn));
	}

	/**
	 * Create a Jena model for a Stardog connections
	 * @param theConn the connect to use
	 * @return the model that will use the connection
	 * @throws StardogException if there is an error communicating with the connection
	 */
	public static Model createModel(final Connection theConn) throws StardogException {
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		return ModelFactory.createModelForGraph(new StardogGraph(theConn));
	}
}
