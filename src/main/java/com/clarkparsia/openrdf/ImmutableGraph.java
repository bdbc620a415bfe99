package com.clarkparsia.openrdf;

import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>A read-only view of a {@link Graph}: it shows the changes made to the graph, but cannot change it.</p>
 */
public final class ImmutableGraph extends AbstractCollection<Statement> implements Graph {

	private static final long serialVersionUID = 1L;

	private final Graph mGraph;

	private ImmutableGraph(final Graph theGraph) {
		mGraph = theGraph;
	}

	/**
	 * Return a read-only view of the graph
	 *
	 * @param theGraph the graph
	 * @return the view
	 */
	public static ImmutableGraph of(final Graph theGraph) {
		return theGraph instanceof ImmutableGraph ? (ImmutableGraph) theGraph : new ImmutableGraph(theGraph);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueFactory getValueFactory() {
		return mGraph.getValueFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<Statement> iterator() {
		return Iterators.unmodifiableIterator(mGraph.iterator());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return mGraph.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final Object theObj) {
		return mGraph.contains(theObj);
	}

	/**
	 * Always throws UnsupportedOperationException
	 */
	@Override
	public boolean add(final Statement theStatement) {
		throw new UnsupportedOperationException("This graph cannot be changed");
	}

	/**
	 * Always throws UnsupportedOperationException
	 */
	@Override
	public boolean add(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
		throw new UnsupportedOperationException("This graph cannot be changed");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<Statement> match(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
		return Iterators.unmodifiableIterator(mGraph.match(theSubj, thePred, theObj, theContexts));
	}
}
