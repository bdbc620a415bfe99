package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.Lock;
import com.hp.hpl.jena.shared.LockMRSW;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.util.Context;

import java.util.Iterator;

/**
 * <p>Jena DatasetGraph implementation</p>
 *
 * @see com.hp.hpl.jena.sparql.core.DatasetGraph
 * @see com.hp.hpl.jena.sparql.core.DatasetGraphFactory
 */
class StardogDatasetGraph implements DatasetGraph {
	/**
	 * Shared with every graph this object returns, and closed by close().
	 */
	private Connection connection;
	/**
	 * An in-process multiple-reader/single-writer lock; it is not passed to the connection.
	 */
	private Lock lock = new LockMRSW();

	public StardogDatasetGraph(final Connection theConnection) {
		connection = theConnection;
	}

	Connection connection() {
		return connection;
	}

	/**
	 * Each call returns a new graph object built from the same connection.
	 */
	public Graph getDefaultGraph() {
		return new StardogGraph(connection); 
	}

	public Graph getGraph(final Node theNode) {
		// The graph node must be a URI or blank node; resource() throws for a literal and returns
		// null for null.
		return new StardogGraph(connection, JenaSesameUtils.resource(theNode));
	}

	public boolean containsGraph(final Node theNode) {
		return false;
	}

	public void setDefaultGraph(final Graph theGraph) {

	}

	public void addGraph(final Node theNode, final Graph theGraph) {

	}

	public void removeGraph(final Node theNode) {

	}

	public Iterator<Node> listGraphNodes() {
		return null;
	}

	public void add(final Quad theQuad) {

	}

	public void add(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {

	}

	public void delete(final Quad theQuad) {

	}

	public void delete(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {

	}

	public void deleteAny(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {

	}

	public Iterator<Quad> find() {
		return null;
	}

	public Iterator<Quad> find(final Quad theQuad) {
		return null;
	}

	public Iterator<Quad> find(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {
		return null;
	}

	public Iterator<Quad> findNG(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {
		return null;
	}

	public boolean contains(final Node theNode, final Node theNode1, final Node theNode2, final Node theNode3) {
		return false;
	}

	public boolean contains(final Quad theQuad) {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public Lock getLock() {
		return lock;
	}

	public Context getContext() {
		return null;
	}

	public long size() {
		return -1;
	}

	/**
	 * This closes the shared connection, which the graphs from getDefaultGraph and getGraph also
	 * use.
	 */
	public void close() {
		try {
			connection.close();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}
}
