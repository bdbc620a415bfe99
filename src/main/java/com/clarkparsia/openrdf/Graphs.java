package com.clarkparsia.openrdf;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * <p>Utility methods for creating and working with Sesame {@link Graph Graphs}.</p>
 */
public final class Graphs {

	/**
	 * Only static methods; no instances.
	 */
	private Graphs() {
	}

	/**
	 * Create a new, empty, in-memory graph whose statements are made by the Stardog value factory
	 *
	 * @return the new graph
	 */
	public static Graph newGraph() {
		return new GraphImpl(StardogValueFactory.instance());
	}

	/**
	 * Create a new graph holding the statements
	 *
	 * @param theStatements the statements
	 * @return the new graph
	 */
	public static Graph newGraph(final Statement... theStatements) {
		return newGraph(Arrays.asList(theStatements));
	}

	/**
	 * Create a new graph holding the statements
	 *
	 * @param theStatements the statements
	 * @return the new graph
	 */
	public static Graph newGraph(final Iterable<Statement> theStatements) {
		return newGraph(theStatements.iterator());
	}

	/**
	 * Create a new graph holding the remaining statements of the iterator, which is consumed
	 *
	 * @param theStatements the statements
	 * @return the new graph
	 */
	public static Graph newGraph(final Iterator<Statement> theStatements) {
		Graph aGraph = newGraph();

		Iterators.addAll(aGraph, theStatements);

		return aGraph;
	}

	/**
	 * Create a new, empty graph which keeps each statement once per context: two statements are the same only when
	 * their subject, predicate, object and context are.
	 *
	 * @return the new graph
	 */
	public static Graph contextGraph() {
		return new ContextGraph();
	}

	/**
	 * Return a new graph with a copy of each statement of the graph in the given context
	 *
	 * @param theGraph the graph
	 * @param theContext the context, null for the default graph
	 * @return the statements in the context
	 */
	public static Graph withContext(final Graph theGraph, final Resource theContext) {
		Graph aGraph = newGraph();

		for (Statement aStmt : theGraph) {
			aGraph.add(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), theContext);
		}

		return aGraph;
	}

	/**
	 * Return a new graph with the statements of all the graphs
	 *
	 * @param theGraphs the graphs
	 * @return the union
	 */
	public static Graph union(final Graph... theGraphs) {
		Graph aGraph = newGraph();

		for (Graph aGraphToAdd : theGraphs) {
			aGraph.addAll(aGraphToAdd);
		}

		return aGraph;
	}

	/**
	 * Return a new graph with the statements of the graph which the predicate accepts
	 *
	 * @param theGraph the graph
	 * @param thePredicate the predicate
	 * @return the accepted statements
	 */
	public static Graph filter(final Graph theGraph, final Predicate<Statement> thePredicate) {
		return newGraph(Iterators.filter(theGraph.iterator(), thePredicate));
	}

	/**
	 * Read a graph from a file, in the RDF format its name stands for
	 *
	 * @param theFile the file
	 * @return the graph in the file
	 * @throws IOException if the file cannot be read
	 * @throws RDFParseException if the format cannot be told from the file name, or the file is not valid in it
	 */
	public static Graph of(final File theFile) throws IOException, RDFParseException {
		RDFFormat aFormat = RDFFormat.forFileName(theFile.getName());

		if (aFormat == null) {
			throw new RDFParseException("Cannot determine the RDF format of " + theFile);
		}

		InputStream aInput = new FileInputStream(theFile);

		try {
			return OpenRdfIO.readGraph(aInput, aFormat);
		}
		finally {
			aInput.close();
		}
	}

	/**
	 * Whether the statement matches the pattern of {@link Graph#match}: null matches anything, and no contexts
	 * matches any context
	 */
	static boolean matches(final Statement theStmt, final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
		if ((theSubj != null && !theSubj.equals(theStmt.getSubject()))
		    || (thePred != null && !thePred.equals(theStmt.getPredicate()))
		    || (theObj != null && !theObj.equals(theStmt.getObject()))) {
			return false;
		}

		if (theContexts == null || theContexts.length == 0) {
			return true;
		}

		for (Resource aContext : theContexts) {
			if (aContext == null ? theStmt.getContext() == null : aContext.equals(theStmt.getContext())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Graph which is a set of {@link ContextAwareStatement ContextAwareStatements}, in the order they were added
	 */
	private static final class ContextGraph extends AbstractCollection<Statement> implements Graph {

		private static final long serialVersionUID = 1L;

		private final Set<Statement> mStatements = Sets.newLinkedHashSet();

		@Override
		public ValueFactory getValueFactory() {
			return StardogValueFactory.instance();
		}

		@Override
		public Iterator<Statement> iterator() {
			return mStatements.iterator();
		}

		@Override
		public int size() {
			return mStatements.size();
		}

		@Override
		public boolean add(final Statement theStatement) {
			return mStatements.add(contextAware(theStatement));
		}

		@Override
		public boolean contains(final Object theObj) {
			return theObj instanceof Statement && mStatements.contains(contextAware((Statement) theObj));
		}

		@Override
		public boolean remove(final Object theObj) {
			return theObj instanceof Statement && mStatements.remove(contextAware((Statement) theObj));
		}

		@Override
		public boolean add(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
			if (theContexts == null || theContexts.length == 0) {
				return add(new ContextAwareStatement(theSubj, thePred, theObj, null));
			}

			boolean aChanged = false;

			for (Resource aContext : theContexts) {
				aChanged |= add(new ContextAwareStatement(theSubj, thePred, theObj, aContext));
			}

			return aChanged;
		}

		@Override
		public Iterator<Statement> match(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
			return Iterators.filter(iterator(), new Predicate<Statement>() {
				@Override
				public boolean apply(final Statement theStmt) {
					return matches(theStmt, theSubj, thePred, theObj, theContexts);
				}
			});
		}

		private static Statement contextAware(final Statement theStmt) {
			return theStmt instanceof ContextAwareStatement
			       ? theStmt
			       : new ContextAwareStatement(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theStmt.getContext());
		}
	}
}
