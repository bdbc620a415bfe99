package com.clarkparsia.openrdf.util;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>Adds statements about one resource to the graph of a {@link GraphBuilder}.</p>
 */
public class ResourceBuilder {

	private final Graph mGraph;

	private final Resource mResource;

	ResourceBuilder(final Graph theGraph, final Resource theResource) {
		mGraph = theGraph;
		mResource = theResource;
	}

	/**
	 * Add the statement: resource property value
	 *
	 * @param theProperty the property
	 * @param theValue the value
	 * @return this builder
	 */
	public ResourceBuilder addProperty(final URI theProperty, final Value theValue) {
		mGraph.add(mResource, theProperty, theValue);

		return this;
	}

	/**
	 * Add the statement with a plain literal value
	 */
	public ResourceBuilder addProperty(final URI theProperty, final String theValue) {
		return addProperty(theProperty, Values.literal(theValue));
	}

	/**
	 * Add the statement with an xsd:boolean value
	 */
	public ResourceBuilder addProperty(final URI theProperty, final boolean theValue) {
		return addProperty(theProperty, Values.literal(theValue));
	}

	/**
	 * Add the statement with an xsd:int value
	 */
	public ResourceBuilder addProperty(final URI theProperty, final int theValue) {
		return addProperty(theProperty, Values.literal(theValue));
	}

	/**
	 * Add an rdfs:label with a plain literal
	 *
	 * @param theLabel the label
	 * @return this builder
	 */
	public ResourceBuilder addLabel(final String theLabel) {
		return addProperty(RDFS.LABEL, theLabel);
	}

	/**
	 * Return the graph of the builder, with the statements about all its resources
	 *
	 * @return the graph
	 */
	public Graph graph() {
		return mGraph;
	}
}
