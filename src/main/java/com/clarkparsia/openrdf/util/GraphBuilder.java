package com.clarkparsia.openrdf.util;

import com.clarkparsia.openrdf.Graphs;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;

/**
 * <p>Builds a graph of statements about resources; see {@link ResourceBuilder}.</p>
 */
public class GraphBuilder {

	private final Graph mGraph = Graphs.newGraph();

	/**
	 * Start adding statements about a resource, typing it when a type is given
	 *
	 * @param theType the rdf:type of the resource, or null for none
	 * @param theResource the resource
	 * @return the builder for the statements about the resource
	 */
	public ResourceBuilder instance(final URI theType, final Resource theResource) {
		if (theType != null) {
			mGraph.add(theResource, RDF.TYPE, theType);
		}

		return new ResourceBuilder(mGraph, theResource);
	}

	/**
	 * Return the graph built so far
	 *
	 * @return the graph
	 */
	public Graph graph() {
		return mGraph;
	}
}
