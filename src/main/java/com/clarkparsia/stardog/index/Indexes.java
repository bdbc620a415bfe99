/*
 * Static helpers that convert between RDF statements and the numeric quads stored in an index.
 * Lookups choose an index order based on which subject, predicate and object IDs are nonzero. They
 * build one iterator per requested context, concatenate the iterators, and map quads back to
 * statements through the reader's mapping dictionary. Writes either parse a stream or wrap an
 * in-memory graph as a statement source, then pass it to an add or remove command. The Index-level
 * overloads open a connection, call begin on its writer, apply the change and commit, and they
 * close the connection even when a step throws.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;

public final class Indexes {
	private Indexes() {

	}

	public static long size(Index theIndex) {
		return theIndex.size();
	}

	/**
	 * Finds every quad in the given context using a reader taken from the writer, then removes
	 * each quad through that same writer. The reader is closed quietly in the finally block, even
	 * if a removal throws.
	 */
	public static void removeContext(IndexWriter writer, Resource context) throws IndexException {
		IndexReader reader = null;

		try {
			reader = writer.getReader();

			Iterator<Quad> it = new FindCommand(null, null, null, context).apply(reader);

			Quad q;
			while (it.hasNext()) {
				q = it.next();

				writer.remove(q.getX(), q.getY(), q.getZ(), q.getContext());
			}
		}
		finally {
			IndexUtils.closeQuietly(reader);
		}
	}

	/**
	 * Treats 0 as an unbound position and chooses an order that leads with the bound IDs. For
	 * example, s=0, p=5, o=9 gives POS, and s=3, p=0, o=9 gives SOP. When all three are zero the
	 * method falls back to SPO.
	 */
	public static IndexOrder order(long s, long p, long o) {
		if (s != 0) {
			if (p != 0) {
				return IndexOrder.SPO;
			}
			else {
				return IndexOrder.SOP;
			}
		}
		else if (p != 0) {
			if (o != 0) {
				return IndexOrder.POS;
			}
			else {
				return IndexOrder.PSO;
			}
		}
		else if (o != 0) {
			return IndexOrder.OSP;
		}
		else {
			return IndexOrder.SPO;
		}
	}

	/**
	 * Resolves each of a quad's four IDs through the dictionary. Subject and context are cast to
	 * Resource and the predicate to URI, so an ID that maps to another kind of value throws
	 * ClassCastException here.
	 */
	private static class QuadToStatement implements Function<Quad, Statement> {
		private final MappingDictionary dictionary;

		public QuadToStatement(final MappingDictionary theDictionary) {
			dictionary = theDictionary;
		}

		@Override
		public Statement apply(final Quad theQuad) {
			// a context of -1 or 0 means the statement has no named context
			return StardogValueFactory.instance().createStatement(
					(Resource)dictionary.getValue(theQuad.getX()),
					(URI)dictionary.getValue(theQuad.getY()),
					dictionary.getValue(theQuad.getZ()),
					theQuad.getContext() == -1 || theQuad.getContext() == 0
						? null
						: (Resource)dictionary.getValue(theQuad.getContext()));
		}
	}

	/**
	 * The transform is lazy, so each quad is converted only when the returned iterator is
	 * advanced.
	 */
	public static Iterator<Statement> statements(IndexReader theReader, Iterator<Quad> theQuads) {
		return Iterators.transform(theQuads, new QuadToStatement(theReader.getMappings()));
	}

	/**
	 * The order is chosen with 0 treated as unbound. With no context arguments, a single scan runs
	 * with context -1. Otherwise there is one scan per listed context, and the results are
	 * concatenated in argument order.
	 */
	public static Iterator<Quad> find(final IndexReader theReader, long s, long p, long o, long... c) throws IndexException {
		List<Iterator<Quad>> iterators = Lists.newArrayList();

		IndexOrder order = order(s, p, o);

		if (c == null || c.length == 0) {
			iterators.add(IteratorBuilder.create(theReader, order).
					first(s).
					second(p).
					third(o).
					context(-1).
					iterator());
		}
		else {
			// One builder is configured with s, p and o once. Only its context is set again on
			// each pass of the loop before an iterator is taken.
			IteratorBuilder builder = IteratorBuilder.create(theReader, order).
					first(s).
					second(p).
					third(o);

			for (long context : c) {
				iterators.add(builder.context(context).iterator());
			}
		}

		return Iterators.concat(iterators.iterator());
	}

	public static Iterator<Statement> find(final IndexReader theReader, Resource s, URI p, Value o, Resource c) throws IndexException {
		return statements(theReader, new FindCommand(s, p, o, c).apply(theReader));
	}

	public static Iterator<Statement> find(final IndexReader theReader, Statement theStmt) throws IndexException {
		return statements(theReader, new FindCommand(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theStmt.getContext()).apply(theReader));
	}

	/**
	 * Returns true as soon as the first match is produced, so no further results are read.
	 */
	public static boolean contains(final IndexReader theReader, Statement theStmt) throws IndexException {
		return find(theReader, theStmt).hasNext();
	}

	/**
	 * Passes a null context through, so parsed statements get no context from this call.
	 */
	public static void add(final IndexWriter theWriter, final RDFFormat theFormat, final InputStream theInput) throws IOException, IndexException {
		add(theWriter, theFormat, theInput, null);
	}

	/**
	 * The statement source is closed in the finally block whether or not the add command succeeds.
	 */
	public static void add(final IndexWriter theWriter, final RDFFormat theFormat, final InputStream theInput, final Resource context) throws IOException, IndexException {
		StatementSource<IOException> src = StatementSources.fromStreamOneIteration(theFormat, theInput, context);

		try {
			new IndexAddCommand(src).apply(theWriter);
		}
		finally {
			src.close();
		}
	}

	public static void add(final IndexWriter theWriter, Graph theGraph) throws IndexException {
		new IndexAddCommand(new MemoryStatementSource(theGraph)).apply(theWriter);
	}

	public static void remove(final IndexWriter theWriter, Graph theGraph) throws IndexException {
		new IndexRemoveCommand(new MemoryStatementSource(theGraph)).apply(theWriter);
	}

	public static void remove(final IndexWriter theWriter, final RDFFormat theFormat, final InputStream theInput) throws IOException, IndexException {
		remove(theWriter, theFormat, theInput, null);
	}

	public static void remove(final IndexWriter theWriter, final RDFFormat theFormat, final InputStream theInput, final Resource context) throws IOException, IndexException {
		StatementSource<IOException> src = StatementSources.fromStreamOneIteration(theFormat, theInput, context);

		try {
			new IndexRemoveCommand(src).apply(theWriter);
		}
		finally {
			src.close();
		}
	}

	/**
	 * The whole graph goes in under a single begin/commit. If the add throws, commit is skipped
	 * and the connection is closed without it.
	 */
	public static void add(final Index theIndex, Graph theGraph) throws IndexException {
		IndexConnection conn = theIndex.openConnection();

		try {
			IndexWriter cxn = conn.getWriter();

			cxn.begin();

			Indexes.add(cxn, theGraph);

			cxn.commit();
		}
		finally {
			conn.close();
		}
	}

	public static void add(final Index theIndex, final RDFFormat theFormat, final InputStream theInput) throws IOException, IndexException {
		IndexConnection conn = theIndex.openConnection();

		try {
			IndexWriter cxn = conn.getWriter();

			cxn.begin();

			Indexes.add(cxn, theFormat, theInput);

			cxn.commit();
		}
		finally {
			conn.close();
		}
	}

	/**
	 * The RDF format is inferred from the file name alone. The file stream is closed before the
	 * connection, in nested finally blocks.
	 */
	public static void add(final Index theIndex, final File theFile) throws IOException, IndexException {
		IndexConnection conn = theIndex.openConnection();

		try {
			String filename = theFile.getName();

			InputStream input = new FileInputStream(theFile);

			try {
				RDFFormat format = RDFFormat.forFileName(filename);

				IndexWriter cxn = conn.getWriter();

				cxn.begin();

				Indexes.add(cxn, format, input);

				cxn.commit();
			}
			finally {
				input.close();
			}
		}
		finally {
			conn.close();
		}
	}

	/**
	 * Follows the same begin, apply, commit and close pattern as the graph add above.
	 */
	public static void remove(final Index theIndex, final Graph theGraph) throws IndexException {
		IndexConnection conn = theIndex.openConnection();

		try {
			IndexWriter cxn = conn.getWriter();

			cxn.begin();

			Indexes.remove(cxn, theGraph);

			cxn.commit();
		}
		finally {
			conn.close();
		}
	}
}
