/*
 * Stores the database catalog as RDF in a system index. loadInfos reads every statement in the
 * CATALOG named graph and rebuilds one IndexInfo for each node typed Index. saveInfos clears that
 * graph in one transaction and adds a freshly built graph in a second. One connection, opened in
 * the constructor, serves all reads and writes until _close releases it along with the index.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.openrdf.vocabulary.Vocabulary;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexAddCommand;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;
import com.clarkparsia.stardog.security.ResourceManager;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class RdfSystemInfo extends CachingSystemInfo {

	/**
	 * Implement a vocabulary just for these RDF representations of the catalog
	 */
	static class SystemVocab extends Vocabulary {

		/**
		 * Created lazily on the first ontology() call and reused afterwards.
		 */
		private static SystemVocab vocab;

		public static SystemVocab ontology() {
			if (vocab == null) {
				vocab = new SystemVocab();
			}
			return vocab;
		}

		private SystemVocab() {
			super("http://catalog.example/system/", StardogValueFactory.instance());
		}

		public final URI Stardog = term("Stardog");
		public final URI Index = term("Index");
		public final URI CATALOG = term("catalog");

		public final URI SYSTEM_INFO = term("SystemInfo");
		public final URI VERSION_PROP_URI = term("version");
		public final URI evaluation = term("evaluation");
		public final URI evaluationCount = term("evaluationCount");
		public final URI licenseId = term("licenseId");
		public final URI lastVersionRun = term("lastVersionRun");
	}

	/**
	 * Error logging
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

	private final Index index;

	private final IndexConnection connection;

	/**
	 * Written as a literal on the SystemInfo node whenever at least one info is saved.
	 */
	private final int SCHEMA_VERSION = 1;

	/**
	 * Any failure to get the index or open its connection is wrapped in a RuntimeException, so
	 * construction fails outright.
	 */
	@Inject
	RdfSystemInfo(@Named("system.index") final Provider<Index> theIndex, final IndexBulkLoaderFactory theLoader, final IndexIO theIO, final ResourceManager theSecurity) {
		super(theLoader, theIO, theSecurity);
		try {
			index = theIndex.get();
			connection = index.openConnection();
		}
		catch (Exception e) {
			throw new RuntimeException("Could not load system information", e);
		}
	}

	@Override
	protected void _close() throws StardogException {
		// Closes the superclass first, then the connection, then the index. A failure to close the
		// index is only logged.
		super._close();

		IndexUtils.closeQuietly(connection);
		try {
			index.close();
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error closing the system index: " + e.getMessage());
		}
	}

	/**
	 * Builds an in-memory graph from every statement in the CATALOG context. The reader is closed
	 * whether or not this succeeds.
	 */
	private Graph getCatalogGraph() throws IndexException {
		IndexReader aReader = connection.getReader();
		try {
			return Graphs.newGraph(Indexes.find(aReader, null, null, null, SystemVocab.ontology().CATALOG));
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	protected Iterable<IndexInfo> loadInfos() throws StardogException {
		try {
			List<IndexInfo> aList = Lists.newArrayList();
			Graph aGraph = getCatalogGraph();

			// Only subjects typed Index become IndexInfos, so the SystemInfo version triple is
			// ignored when loading.
			for (Iterator<Statement> aStmtIter = aGraph.match(null, RDF.TYPE, SystemVocab.ontology().Index); aStmtIter.hasNext(); ) {
				Statement aStmt = aStmtIter.next();

				// MetadataIO reads this node's option triples from the same graph.
				aList.add(IndexInfo.create(MetadataIO.readGraph(aGraph, aStmt.getSubject())));
			}

			return aList;
		}
		catch (Exception e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Writes in two separate transactions. The first removes the whole CATALOG context, and the
	 * second adds the newly built graph to it.
	 */
	@Override
	protected void saveInfos(Iterable<IndexInfo> theInfos) throws StardogException {
		IndexWriter aWriter = null;
		try {
			// remove the previous information from the system index
			aWriter = connection.getWriter();

			aWriter.begin();

			Indexes.removeContext(aWriter, SystemVocab.ontology().CATALOG);

			aWriter.commit();
		}
		catch (IndexException e) {
			rollbackQuietly(aWriter);
			throw new StardogException(e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}

		// now add the new information to the system index

		try {
			Graph aGraph = new GraphImpl();
			for (IndexInfo eachInfo : theInfos) {
				// Each info gets a fresh blank node as its subject, and its name is also written
				// as rdfs:label.
				BNode n = Values.bnode();

				// Added only inside the loop, so an empty list of infos produces an empty catalog
				// graph with no version triple.
				aGraph.add(SystemVocab.ontology().SYSTEM_INFO, SystemVocab.ontology().VERSION_PROP_URI, Values.literal(SCHEMA_VERSION));

				aGraph.add(n, RDF.TYPE, SystemVocab.ontology().Index);
				aGraph.add(n, RDFS.LABEL, Values.literal(eachInfo.getName()));

				MetadataIO.writeGraph(eachInfo.getOptions(), aGraph, n, SystemVocab.ontology());
			}

			// Every statement goes into the CATALOG context, which is the one read by loadInfos
			// and cleared by the removal step.
			MemoryStatementSource aSource = new MemoryStatementSource(aGraph, SystemVocab.ontology().CATALOG);

			aWriter = connection.getWriter();
			aWriter.begin();

			IndexAddCommand aAddCmd = new IndexAddCommand(aSource);
			aAddCmd.apply(aWriter);

			aWriter.commit();
		}
		catch (Exception e) {
			rollbackQuietly(aWriter);
			throw new StardogException(e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	/**
	 * A null writer means getWriter never returned, so there is nothing to undo. A failed rollback
	 * is logged and then rethrown as a StardogException.
	 */
	private void rollbackQuietly(IndexWriter theWriter) throws StardogException {
		if (theWriter == null) {
			return;
		}
		try {
			theWriter.rollback();
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error while rolling back changes, system index could be corrupted.", e);
			throw new StardogException(e);
		}
	}
}
