package com.clarkparsia.stardog.jena;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Remover;
import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.JenaException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;

/**
 * <p>An implementation of {@link BulkUpdateHandler} which uses the add/remove APIs of Stardog for performing updates</p>
 */
final class StardogBulkUpdateHandler implements BulkUpdateHandler {

	/**
	 * The Stardog connection
	 */
	private final Connection connection;

	/**
	 * The add API
	 */
	private final Adder adder;

	/**
	 * The remove API
	 */
	private final Remover remover;

	/**
	 * The context or contexts in which the adds and removes should be performed
	 */
	private final Resource[] contexts;

	/**
	 * Create a new StardogBulkUpdateHandler
	 *
	 * @param theConnection the connection
	 * @param theContexts the contexts to write to
	 */
	StardogBulkUpdateHandler(final Connection theConnection, Resource[] theContexts) {
		connection = theConnection;
		try {
			contexts = theContexts;
			// The adder and remover are obtained once here and reused by every later add, delete
			// and remove call on this handler.
			adder = theConnection.add();
			remover = theConnection.remove();
		}
		catch (StardogException e) {
			// Any failure obtaining the adder or remover surfaces from the constructor as a
			// JenaException, so no half-built handler is returned.
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	public void add(final Triple[] triples) {
		add(Arrays.asList(triples));
	}

	/**
	 * {@inheritdoc}
	 */
	public void add(final List<Triple> triples) {
		add(triples.iterator());
	}

	/**
	 * {@inheritdoc}
	 */
	public void add(final Iterator<Triple> triples) {
		// All triples are buffered into one in-memory graph before anything is sent, so the store
		// sees a single graph call. A triple that fails conversion stops the call before any
		// write. An empty iterator still sends an empty graph.
		final Graph aGraph = Graphs.newGraph();

		while (triples.hasNext()) {
			aGraph.add(JenaSesameUtils.statement(triples.next()));
		}

		try {
			adder.graph(aGraph, contexts);
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	public void add(final com.hp.hpl.jena.graph.Graph triples, boolean suppress) {
		// Matching with three nulls selects every triple of the source graph.
		add(triples.find(null, null, null));
	}

	/**
	 * {@inheritdoc}
	 */
	public void add(final com.hp.hpl.jena.graph.Graph triples) {
		add(triples, false);
	}

	/**
	 * {@inheritdoc}
	 */
	public void delete(final Triple[] triples) {
		delete(Arrays.asList(triples));
	}

	/**
	 * {@inheritdoc}
	 */
	public void delete(final List<Triple> triples) {
		delete(triples.iterator());
	}

	/**
	 * {@inheritdoc}
	 */
	public void delete(final Iterator<Triple> triples) {
		// The same buffering as in add applies: one remover call per batch, and nothing is sent if
		// conversion fails partway.
		final Graph aGraph = Graphs.newGraph();

		while (triples.hasNext()) {
			aGraph.add(JenaSesameUtils.statement(triples.next()));
		}

		try {
			remover.graph(aGraph, contexts);
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	public void delete(final com.hp.hpl.jena.graph.Graph triples) {
		delete(triples, false);
	}

	/**
	 * {@inheritdoc}
	 */
	public void delete(final com.hp.hpl.jena.graph.Graph triples, boolean suppress) {
		delete(triples.find(null, null, null));
	}

	/**
	 * {@inheritdoc}
	 */
	public void removeAll() {
		try {
			// A graph of named contexts is emptied by clearing each of them, the other graphs stay.
			if (contexts == null || contexts.length == 0) {
				connection.remove().all();
			}
			else {
				for (Resource aContext : contexts) {
					remover.context(aContext);
				}
			}
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	public void remove(final Node subject, final Node predicate, final Node object) {
		try {
			// A null or ANY node becomes a null wildcard for that position. The other positions
			// are converted to concrete values.
			remover.statements(JenaSesameUtils.isAnyOrNull(subject) ? null : JenaSesameUtils.resource(subject),
			                   JenaSesameUtils.isAnyOrNull(predicate) ? null : JenaSesameUtils.uri(predicate),
			                   JenaSesameUtils.isAnyOrNull(object) ? null : JenaSesameUtils.value(object),
			                   contexts);
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}
}
