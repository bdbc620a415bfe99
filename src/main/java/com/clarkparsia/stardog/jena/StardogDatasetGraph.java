/*
 * Presents a Stardog connection as a Jena dataset. The default graph and each named graph are new
 * StardogGraph views over the same connection, built on every call. The list of named graphs comes
 * from a SPARQL select run on the connection. That list is copied into memory before it is
 * returned, so the server result is already closed when callers iterate. The size method counts
 * that list, and close closes the shared connection for every graph handed out.
 */
package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.Lock;
import com.hp.hpl.jena.shared.LockMRSW;
import com.hp.hpl.jena.sparql.core.DatasetGraphCollection;
import com.hp.hpl.jena.sparql.util.Context;

import java.util.Iterator;
import java.util.List;

import org.openrdf.query.TupleQueryResult;

/**
 * <p>Jena DatasetGraph implementation</p>
 *
 * @see com.hp.hpl.jena.sparql.core.DatasetGraph
 * @see com.hp.hpl.jena.sparql.core.DatasetGraphFactory
 */
class StardogDatasetGraph extends DatasetGraphCollection {
	private Connection connection;
	/**
	 * One multiple-reader/single-writer lock per dataset object, handed out by getLock; nothing in
	 * this class takes it itself.
	 */
	private Lock lock = new LockMRSW();

	public StardogDatasetGraph(final Connection theConnection) {
		connection = theConnection;
	}

	Connection connection() {
		return connection;
	}

	public Graph getDefaultGraph() {
		return new StardogGraph(connection); 
	}

	public Graph getGraph(final Node theNode) {
		// resource() accepts only URI or blank nodes, so asking for a graph named by a literal
		// throws IllegalArgumentException.
		return new StardogGraph(connection, JenaSesameUtils.resource(theNode));
	}

	public void setDefaultGraph(final Graph theGraph) {

	}

	public void addGraph(final Node theNode, final Graph theGraph) {

	}

	public void removeGraph(final Node theNode) {

	}

	/**
	 * The named graphs of the database, each once. The other members of the dataset go through these
	 * graphs and those of {@link #getGraph}.
	 */
	public Iterator<Node> listGraphNodes() {
		try {
			TupleQueryResult aResult = connection.query("select distinct ?g where { graph ?g {?s ?p ?o. } }").executeSelect();
			List<Node> aNodes = Lists.newArrayList();
			try {
				while (aResult.hasNext()) {
					aNodes.add(JenaSesameUtils.node(aResult.next().getValue("g")));
				}
			}
			finally {
				// Closing in finally releases the server result even when converting a row fails
				// part way.
				aResult.close();
			}
			return aNodes.iterator();
		}
		catch (Exception e) {
			// Any failure, whether from the query or from a conversion, reaches the caller as a
			// JenaException.
			throw new JenaException(e);
		}
	}

	public Lock getLock() {
		return lock;
	}

	public Context getContext() {
		return null;
	}

	/**
	 * The number of named graphs
	 */
	public long size() {
		// Each call reruns the named-graph query, so the count reflects the database at that
		// moment.
		return Iterators.size(listGraphNodes());
	}

	public void close() {
		try {
			// This closes the connection shared by every graph built from this dataset, not just
			// this object.
			connection.close();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}
}
