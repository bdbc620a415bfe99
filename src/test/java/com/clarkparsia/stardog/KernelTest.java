/*
 * Exercises the kernel's database jobs (create, list, drop, options, offline and online, optimize
 * and copy, transactions, name rules, loading every RDF format) through the kernel taken from the
 * program's injector. Each test makes databases under its own names, so tests do not share data.
 * The static helpers log the admin user in on the calling thread, write Turtle to temporary files,
 * open connections and count query rows, and KernelRestartTest and QueryEngineTest reuse them.
 * Tests call kernel() again before each job, so every job runs after a fresh login.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.StardogKernel.KernelDatabaseConnection;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufCompressedRDFFormat;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFFormat;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The kernel's jobs, through the kernel that the program's injector builds, behind the test licence.
 */
public class KernelTest {
	/**
	 * Three triples in the default graph, two with :p and one with :q. Size checks after loading
	 * therefore expect 3, and the query on <urn:t:p> expects 2 rows.
	 */
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/**
	 * An object of the program's injector, for the tests of other packages, which cannot reach the package-private
	 * {@link Stardog#getInjected(Class)}.
	 */
	public static <T> T injected(Class<T> theClass) {
		// Plain pass-through; it compiles only because this class sits in the same package as
		// Stardog.
		return Stardog.getInjected(theClass);
	}

	/**
	 * The kernel, with the given user logged in on this thread.
	 */
	public static StardogKernel login(String theUser, String thePassword) throws StardogException {
		// The same lookup as injected(StardogKernel.class), followed by a login for the given
		// user.
		StardogKernel aKernel = Stardog.getInjected(StardogKernel.class);
		// The first argument is a fixed loopback address, and the password goes in as a char
		// array.
		aKernel.login("127.0.0.1", theUser, thePassword.toCharArray());
		return aKernel;
	}

	/**
	 * The kernel, with the super user logged in: as in the servers, a job ends by logging out.
	 */
	static StardogKernel kernel() throws Exception {
		return login("admin", "admin");
	}

	/**
	 * Writes the string to a new temporary file, because the create(File) jobs load data from a
	 * file rather than from a string.
	 */
	static File turtle(String theData) throws Exception {
		File aFile = File.createTempFile("data", ".ttl");
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(theData);
		aWriter.close();
		return aFile;
	}

	/**
	 * Differs from connect only in the last getConnection argument, true here and false there. The
	 * finally releases the connection even when size fails, and when getConnection itself throws,
	 * as in the offline and missing-database checks, there is nothing to close.
	 */
	static long size(String theDb) throws Exception {
		KernelDatabaseConnection aConn = kernel().getConnection(theDb, new Properties(), null, true);
		try {
			return aConn.size();
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * The caller owns the returned connection and must close it.
	 */
	static KernelDatabaseConnection connect(String theDb) throws Exception {
		return kernel().getConnection(theDb, new Properties(), null, false);
	}

	/**
	 * Encodes as UTF-8 so that the parsers see the same bytes on any platform default charset.
	 */
	static ByteArrayInputStream bytes(String theData) throws Exception {
		return new ByteArrayInputStream(theData.getBytes("UTF-8"));
	}

	/**
	 * Counts rows by walking the whole result, so a count of 0 means the query ran and matched
	 * nothing.
	 */
	static int count(KernelDatabaseConnection theConn, String theQuery) throws Exception {
		TupleQueryResult aResult = theConn.createQuery(theQuery, null).executeSelect();
		return Iterators.size(AdunaIterations.iterable(aResult).iterator());
	}

	/**
	 * Runs the job and expects it to fail with a StardogException.
	 */
	static void fails(String theJob, Job theCall) throws Exception {
		// Only a StardogException passes. fail() throws an AssertionError, which this catch does
		// not take, so a job that returns normally fails the test. Any other exception type also
		// escapes and fails the test.
		try {
			theCall.run();
			fail(theJob + " should fail");
		}
		catch (StardogException e) {
			// expected
		}
	}

	/**
	 * Lets a test hand a call to fails() as an anonymous class; its run may throw any exception.
	 */
	interface Job {
		void run() throws Exception;
	}

	@Test
	public void createListDrop() throws Exception {
		// The builder chain picks the storage kind and name, and create loads the file in one job.
		kernel().disk("kdisk").create(turtle(DATA));
		kernel().memory("kmem").create(turtle(DATA));
		assertTrue(kernel().list().containsAll(java.util.Arrays.asList("kdisk", "kmem")));
		assertEquals(3, size("kdisk"));
		assertEquals(3, size("kmem"));
		kernel().deleteDb("kmem");
		kernel().deleteDb("kdisk");
		assertFalse(kernel().list().contains("kmem"));
		assertFalse(kernel().list().contains("kdisk"));
		// A disk database keeps a directory named after it under the home, and dropping it removes
		// that directory.
		assertFalse(new File(Stardog.getHome(), "kdisk").exists());
	}

	@Test
	public void addQueryCommitRollback() throws Exception {
		kernel().disk("ktx").create();
		// Opened with false as the last argument, the same as connect(), so the transactional
		// calls below are allowed.
		KernelDatabaseConnection aConn = kernel().getConnection("ktx", new Properties(), null, false);
		aConn.begin();
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, new ByteArrayInputStream(DATA.getBytes("UTF-8"))));
		aConn.commit();
		assertEquals(3, aConn.size());

		aConn.begin();
		// A single triple put into a named graph and then rolled back. The size stays 3, which
		// shows that rollback discards named-graph additions too.
		aConn.add(StatementSources.fromStream(RDFFormat.NTRIPLES, new ByteArrayInputStream("<urn:t:z> <urn:t:p> <urn:t:y> .\n".getBytes("UTF-8")), new URIImpl("urn:t:g")));
		aConn.rollback();
		assertEquals(3, aConn.size());

		// Only :a :p :b and :b :p :c match, hence 2 rows.
		TupleQueryResult aResult = aConn.createQuery("select ?x where { ?x <urn:t:p> ?y }", null).executeSelect();
		assertEquals(2, Iterators.size(AdunaIterations.iterable(aResult).iterator()));
		aConn.close();
	}

	@Test
	public void createOptionsGetSetMetadata() throws Exception {
		// Options are set on the builder before create, and durableTransactions is a shorthand
		// that the TRANSACTIONS_DURABLE read below confirms.
		kernel().disk("kmeta").set(DatabaseOptions.ICV_REASONING_TYPE, ReasoningType.QL).durableTransactions(true).create();
		kernel().memory("kmeta2").create();
		// getOptions returns values only for the properties asked for, so every property read
		// below must be in this set.
		Set<MetaProperty<?>> aProps = Sets.<MetaProperty<?>>newHashSet(DatabaseOptions.ICV_REASONING_TYPE, DatabaseOptions.TRANSACTIONS_DURABLE,
		                                                               DatabaseOptions.PUNNING_ENABLED, IndexOptions.INDEX_TYPE);
		Metadata aMeta = kernel().getOptions("kmeta", aProps);
		assertEquals(ReasoningType.QL, aMeta.get(DatabaseOptions.ICV_REASONING_TYPE));
		assertTrue(aMeta.get(DatabaseOptions.TRANSACTIONS_DURABLE));
		// Punning was never set, so this reads its default of false.
		assertFalse(aMeta.get(DatabaseOptions.PUNNING_ENABLED));
		// A memory database reports the Memory index type without that ever being requested.
		assertEquals(IndexOptions.IndexType.Memory, kernel().getOptions("kmeta2", aProps).get(IndexOptions.INDEX_TYPE));

		// options change while the database is offline, and only the writable ones
		fails("set online", new Job() { public void run() throws Exception { kernel().setOption("kmeta", DatabaseOptions.ICV_REASONING_TYPE, ReasoningType.RDFS); } });
		// A no-wait offline strategy; online below uses a wait strategy.
		kernel().offline("kmeta", Stardog.getInjected(DatabaseOfflineStrategyFactory.class).createNoWaitStrategy());
		kernel().setOption("kmeta", DatabaseOptions.ICV_REASONING_TYPE, ReasoningType.RDFS);
		// Even offline, punning is refused, since it is not one of the writable options.
		fails("set punning", new Job() { public void run() throws Exception { kernel().setOption("kmeta", DatabaseOptions.PUNNING_ENABLED, true); } });
		kernel().online("kmeta", Stardog.getInjected(DatabaseOnlineStrategyFactory.class).createWaitStrategy());
		aMeta = kernel().getOptions("kmeta", aProps);
		assertEquals(ReasoningType.RDFS, aMeta.get(DatabaseOptions.ICV_REASONING_TYPE));
		// The refused punning change left no trace.
		assertFalse(aMeta.get(DatabaseOptions.PUNNING_ENABLED));
	}

	@Test
	public void offlineOnline() throws Exception {
		kernel().disk("koff").create(turtle(DATA));
		// Only the ONLINE flag is read, to check the state each transition leaves.
		final Set<MetaProperty<?>> aOnline = Sets.<MetaProperty<?>>newHashSet(DatabaseOptions.ONLINE);

		kernel().offline("koff", Stardog.getInjected(DatabaseOfflineStrategyFactory.class).createNoWaitStrategy());
		assertFalse(kernel().getOptions("koff", aOnline).get(DatabaseOptions.ONLINE));
		// Connecting is refused while the database is offline.
		fails("connect offline", new Job() { public void run() throws Exception { size("koff"); } });
		// Taking an already offline database offline is an error, not a no-op.
		fails("offline again", new Job() { public void run() throws Exception {
			kernel().offline("koff", Stardog.getInjected(DatabaseOfflineStrategyFactory.class).createNoWaitStrategy()); } });

		kernel().online("koff", Stardog.getInjected(DatabaseOnlineStrategyFactory.class).createWaitStrategy());
		assertTrue(kernel().getOptions("koff", aOnline).get(DatabaseOptions.ONLINE));
		assertEquals(3, size("koff"));
		// Likewise, onlining an online database fails.
		fails("online again", new Job() { public void run() throws Exception {
			kernel().online("koff", Stardog.getInjected(DatabaseOnlineStrategyFactory.class).createWaitStrategy()); } });
	}

	@Test
	public void optimizeCopy() throws Exception {
		kernel().disk("kcopy").create(turtle(DATA));
		kernel().disk("kcopyhere").create();
		// Both optimize and copy require the source to be offline.
		fails("optimize online", new Job() { public void run() throws Exception { kernel().optimize("kcopy"); } });
		fails("copy online", new Job() { public void run() throws Exception { kernel().copy("kcopy", "kcopied"); } });

		kernel().offline("kcopy", Stardog.getInjected(DatabaseOfflineStrategyFactory.class).createNoWaitStrategy());
		kernel().optimize("kcopy");
		// Copy refuses an existing target and a name starting with a digit, the same rule that
		// nameRules checks for "2db".
		fails("copy to existing", new Job() { public void run() throws Exception { kernel().copy("kcopy", "kcopyhere"); } });
		fails("copy to bad name", new Job() { public void run() throws Exception { kernel().copy("kcopy", "2bad"); } });
		kernel().copy("kcopy", "kcopied");

		assertTrue(kernel().list().contains("kcopied"));
		// Onlining the copy succeeds, and onlining an online database fails, so the copy starts
		// out offline.
		kernel().online("kcopy", Stardog.getInjected(DatabaseOnlineStrategyFactory.class).createWaitStrategy());
		kernel().online("kcopied", Stardog.getInjected(DatabaseOnlineStrategyFactory.class).createWaitStrategy());
		assertEquals(3, size("kcopy"));
		assertEquals(3, size("kcopied"));
	}

	/**
	 * Each format with a registered parser, written by its registered writer, goes into the default graph and
	 * into a named graph; the quad formats also carry their own graph.
	 */
	@Test
	public void addEachFormat() throws Exception {
		kernel().memory("kfmt").create();
		KernelDatabaseConnection aConn = connect("kfmt");
		Set<RDFFormat> aFormats = Sets.newHashSet();
		// Loops over every format that has a registered parser, so a newly registered parser
		// without a matching writer would break this test.
		for (RDFFormat aFormat : RDFParserRegistry.getInstance().getKeys()) {
			// Keeps only the letters of the format name, so a name such as "N-Triples" becomes
			// "NTriples". Each format then gets its own subject and graph URIs, and the counts
			// below see only that format's statements.
			String aName = aFormat.getName().replaceAll("[^A-Za-z]", "");
			URI aSubject = new URIImpl("urn:s:" + aName), aGraph = new URIImpl("urn:g:" + aName), aOwnGraph = new URIImpl("urn:own:" + aName);
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// Round-trips through the registered writer, so each parser is tested on its own
			// writer's output.
			RDFWriter aWriter = Rio.createWriter(aFormat, aOut);
			aWriter.startRDF();
			aWriter.handleStatement(new ContextStatementImpl(aSubject, new URIImpl("urn:p"), new LiteralImpl("v"), null));
			if (aFormat.supportsContexts()) {
				// Quad formats get a second statement carrying its own graph, which triple-only
				// formats cannot express.
				aWriter.handleStatement(new ContextStatementImpl(aSubject, new URIImpl("urn:q"), aGraph, aOwnGraph));
			}
			aWriter.endRDF();

			aConn.begin();
			// The same bytes are added twice: once as written, and once with every statement
			// forced into aGraph.
			aConn.add(StatementSources.fromStream(aFormat, new ByteArrayInputStream(aOut.toByteArray())));
			aConn.add(StatementSources.fromStream(aFormat, new ByteArrayInputStream(aOut.toByteArray()), aGraph));
			aConn.commit();

			// Exactly one copy in the default graph, the one from the first add.
			assertEquals(aName, 1, count(aConn, "select * where { <" + aSubject + "> <urn:p> \"v\" }"));
			assertEquals(aName, 1, count(aConn, "select * where { graph <" + aGraph + "> { <" + aSubject + "> <urn:p> \"v\" } }"));
			if (aFormat.supportsContexts()) {
				// The statement written with its own graph is found in that graph once.
				assertEquals(aName, 1, count(aConn, "select * where { graph <" + aOwnGraph + "> { <" + aSubject + "> <urn:q> ?o } }"));
			}
			aFormats.add(aFormat);
		}
		aConn.close();
		// Besides the standard formats, both protobuf formats must have parsers registered for
		// this to pass.
		assertTrue(aFormats.containsAll(java.util.Arrays.asList(RDFFormat.TURTLE, RDFFormat.RDFXML, RDFFormat.NTRIPLES, RDFFormat.TRIG, RDFFormat.NQUADS,
		                                                        ProtobufRDFFormat.INSTANCE, ProtobufCompressedRDFFormat.INSTANCE)));
	}

	@Test
	public void removeClearGraphClearAll() throws Exception {
		kernel().disk("krm").create();
		KernelDatabaseConnection aConn = connect("krm");
		URI aG1 = new URIImpl("urn:t:g1"), aG2 = new URIImpl("urn:t:g2");
		aConn.begin();
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA)));
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA), aG1));
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA), aG2));
		aConn.commit();
		// 9 is the three DATA triples in each of the default graph, g1 and g2.
		assertEquals(9, aConn.size());

		aConn.begin();
		// Removal names g2, so only g2 loses :a :p :b, giving 9 - 1 = 8. g2 keeps :b :p :c, its
		// only remaining :p triple.
		aConn.remove(StatementSources.fromStream(RDFFormat.TURTLE, bytes("<urn:t:a> <urn:t:p> <urn:t:b> ."), aG2));
		aConn.commit();
		assertEquals(8, aConn.size());
		assertEquals(1, count(aConn, "select * where { graph <urn:t:g2> { ?s <urn:t:p> ?o } }"));

		aConn.begin();
		// Clearing g1 drops its 3 triples, so 8 - 3 = 5.
		aConn.clearContext(aG1);
		aConn.commit();
		assertEquals(5, aConn.size());
		assertEquals(0, count(aConn, "select * where { graph <urn:t:g1> { ?s ?p ?o } }"));

		aConn.begin();
		// clearAll also empties the default graph and g2, leaving 0.
		aConn.clearAll();
		aConn.commit();
		assertEquals(0, aConn.size());
		aConn.close();
	}

	/**
	 * Changes outside a transaction, a nested transaction, and the end of a rolled back one.
	 */
	@Test
	public void transactionRules() throws Exception {
		kernel().disk("ktxrule").create(turtle(DATA));
		final KernelDatabaseConnection aConn = connect("ktxrule");
		// Changes and commit are refused without begin().
		fails("add outside tx", new Job() { public void run() throws Exception { aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA))); } });
		fails("clear outside tx", new Job() { public void run() throws Exception { aConn.clearAll(); } });
		fails("commit outside tx", new Job() { public void run() throws Exception { aConn.commit(); } });

		aConn.begin();
		// A nested begin fails, but the outer transaction stays open and takes the clearAll.
		fails("nested tx", new Job() { public void run() throws Exception { aConn.begin(); } });
		aConn.clearAll();
		aConn.rollback();
		// Rollback ends the transaction, so a later commit has nothing to commit. The size of 3
		// shows the clearAll was undone.
		fails("commit after rollback", new Job() { public void run() throws Exception { aConn.commit(); } });
		assertEquals(3, aConn.size());
		aConn.close();
	}

	/**
	 * Reserved and malformed names, a database that exists, a database that does not.
	 */
	@Test
	public void nameRules() throws Exception {
		// Each name is refused by the builder itself, before create, and null and the empty string
		// must raise a StardogException too, since fails() catches nothing else.
		for (final String aName : new String[] { "system", "admin", "docs", "2db", "_db", "a b", "", null }) {
			fails("disk " + aName, new Job() { public void run() throws Exception { kernel().disk(aName); } });
			fails("memory " + aName, new Job() { public void run() throws Exception { kernel().memory(aName); } });
		}
		fails("drop system", new Job() { public void run() throws Exception { kernel().deleteDb("system"); } });

		kernel().disk("kexists").create(turtle(DATA));
		try {
			// A name taken by a disk database cannot be reused for a memory one. The data of the
			// existing database is left intact, as the 3 below shows.
			kernel().memory("kexists").create();
			fail("create existing");
		}
		catch (DatabaseExistsException e) {
			// expected
		}
		assertEquals(3, size("kexists"));
		fails("drop missing", new Job() { public void run() throws Exception { kernel().deleteDb("knothere"); } });
		fails("connect missing", new Job() { public void run() throws Exception { size("knothere"); } });
	}

	/**
	 * Numbers at the edge of the ranges the index stores in place of a dictionary id come back as they went in.
	 */
	@Test
	public void largeNumbers() throws Exception {
		// The numbers sit at the range edges described above, and the decimal carries trailing
		// zeros that must survive.
		kernel().disk("knum").create(turtle("@prefix : <urn:t:> . :a :i 288230376151711744 ; :d 3000000000000.00 ."));
		KernelDatabaseConnection aConn = connect("knum");
		TupleQueryResult aResult = aConn.createQuery("select ?i ?d where { <urn:t:a> <urn:t:i> ?i ; <urn:t:d> ?d }", null).executeSelect();
		// Reads the single row without hasNext, since exactly one row is expected.
		BindingSet aBindings = aResult.next();
		assertEquals("288230376151711744", aBindings.getValue("i").stringValue());
		// The lexical form comes back unchanged, ".00" included, not a normalized decimal.
		assertEquals("3000000000000.00", aBindings.getValue("d").stringValue());
		aResult.close();
		aConn.close();
	}

	/**
	 * Statements added to the default graph by its name land in the default graph.
	 */
	@Test
	public void addToDefaultGraphByName() throws Exception {
		kernel().memory("kdefault").create();
		KernelDatabaseConnection aConn = connect("kdefault");
		aConn.begin();
		// A named graph URI equal to the default graph's name is mapped to the default graph
		// rather than kept as a named graph.
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA), new URIImpl(Contexts.DEFAULT.stringValue())));
		aConn.commit();
		aConn.close();
		// Reconnects so that the counts read the committed state.
		aConn = connect("kdefault");
		assertEquals(3, count(aConn, "select * where { ?s ?p ?o }"));
		// No statement ended up in a named graph.
		assertEquals(0, count(aConn, "select * where { graph ?g { ?s ?p ?o } }"));
		aConn.close();
	}

	/**
	 * Within a transaction, a query over the named graphs sees a graph the transaction added.
	 */
	@Test
	public void namedGraphInTransaction() throws Exception {
		kernel().memory("kgraphtx").create(turtle(DATA));
		KernelDatabaseConnection aConn = connect("kgraphtx");
		aConn.begin();
		// The loaded data is only in the default graph, so no named graph matches before the add.
		assertEquals(0, count(aConn, "select * where { graph ?g { ?s ?p ?o } }"));
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, bytes(DATA), new URIImpl("urn:t:g")));
		// The uncommitted additions are visible to queries within the same transaction, and the
		// rollback then discards them.
		assertEquals(3, count(aConn, "select * where { graph ?g { ?s ?p ?o } }"));
		aConn.rollback();
		aConn.close();
	}
}
