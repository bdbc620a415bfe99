/*
 * Drives the client API against the embedded server. start() brings the server up, logs in as
 * admin and creates two in-memory databases shared by the tests; stop() logs out and stops the
 * server. Tests either read apimem, which holds the three triples of DATA in the default graph
 * plus one triple in the named graph G (four in all), or create their own database so their
 * changes reach no other test. The static helpers file, count and connect are also imported by
 * SnarlServerTest.
 */
package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import info.aduna.iteration.CloseableIteration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client API on the embedded server of this JVM (snarl://local/), as the program hands it to its users:
 * through {@link StardogDBMS} and {@link ConnectionConfiguration}.
 */
public class ApiTest {
	/**
	 * Three triples, all in the default graph when loaded without a context: two with predicate P
	 * (a→b, b→c) and one with predicate q whose object is the literal "x". Every count asserted
	 * below is built from these.
	 */
	static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	static final URI P = new URIImpl("urn:t:p");

	static final URI G = new URIImpl("urn:t:g");

	/**
	 * Set once in start() and shared by every test. Most databases created through it are never
	 * dropped, so each test that creates one must use a name of its own.
	 */
	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		// The embedded server is started before the login and stays up for all tests of the class.
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.login("admin", "admin".toCharArray());

		// the data in the default graph, and one triple in the named graph G
		File aNamed = file("<urn:t:z> <urn:t:p> <urn:t:y> .\n", ".nt");
		// Functions.forMap with a null default sends aNamed to G and the Turtle file to a null
		// context, the default graph, so apimem holds 3 + 1 = 4 statements.
		dbms.memory("apimem").create(Functions.forMap(ImmutableMap.<File, Resource>of(aNamed, G), null), file(DATA, ".ttl"), aNamed);
		// apitx starts empty, and only addCommitRollbackGetRemove writes to it.
		dbms.memory("apitx").create();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The logout comes before the stop, while the server can still answer it.
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	/**
	 * Writes theData to a new temp file whose suffix is theExt. The suffix matters because an IO
	 * call without a format picks the parser from the file name, as readFilesOfTwoFormats relies
	 * on.
	 */
	public static File file(String theData, String theExt) throws Exception {
		File aFile = File.createTempFile("data", theExt);
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(theData);
		aWriter.close();
		return aFile;
	}

	/**
	 * Counts the elements by draining the iteration. The close runs only once the loop ends
	 * without an exception.
	 */
	public static long count(CloseableIteration<?, ? extends Exception> theIt) throws Exception {
		long aCount = 0;
		while (theIt.hasNext()) {
			theIt.next();
			aCount++;
		}
		theIt.close();
		return aCount;
	}

	/**
	 * The same counting for the Iteration type that get().iterator() returns, as also used in
	 * exportAllGraphs.
	 */
	public static long count(com.clarkparsia.common.iterations.Iteration<?, ? extends Exception> theIt) throws Exception {
		long aCount = 0;
		while (theIt.hasNext()) {
			theIt.next();
			aCount++;
		}
		theIt.close();
		return aCount;
	}

	/**
	 * Opens an admin connection by database name alone, with no URL, so it goes to the server this
	 * class started.
	 */
	static Connection connect(String theDb) throws StardogException {
		return ConnectionConfiguration.to(theDb).credentials("admin", "admin").connect();
	}

	@Test
	public void addCommitRollbackGetRemove() throws Exception {
		// Three statements come from DATA into the default graph, one is streamed into G, and d→e
		// is added directly, so the first commit leaves 5.
		Connection aConn = connect("apitx");
		try {
			aConn.begin();
			aConn.add().io().format(RDFFormat.TURTLE).file(file(DATA, ".ttl"));
			aConn.add().io().format(RDFFormat.NTRIPLES).context(G).stream(new ByteArrayInputStream("<urn:t:z> <urn:t:p> <urn:t:y> .\n".getBytes("UTF-8")));
			aConn.add().statement(new StatementImpl(new URIImpl("urn:t:d"), P, new URIImpl("urn:t:e")));
			aConn.commit();
			assertEquals(5, aConn.size());

			aConn.begin();
			// The select counts P statements of the default graph only: a→b, b→c, d→e and the
			// uncommitted f→h make 4, while z→y in G is not counted.
			aConn.add().statement(new URIImpl("urn:t:f"), P, new URIImpl("urn:t:h"));
			// the transaction's select reads its own add
			assertEquals(4, count(aConn.query("select * where { ?s <urn:t:p> ?o }").executeSelect()));
			// Rollback drops f→h, so size is back to 5. The get on P without a context that
			// follows matches a→b, b→c and d→e but not z→y in G, giving 3.
			aConn.rollback();
			assertEquals(5, aConn.size());

			// without a context, the default graph
			assertEquals(3, count(aConn.get().predicate(P).iterator()));
			assertEquals(1, count(aConn.get().context(G).iterator()));
			// Subject and object together match a p b only.
			assertEquals(1, count(aConn.get().subject(new URIImpl("urn:t:a")).object(new URIImpl("urn:t:b")).iterator()));

			aConn.begin();
			// Removing G drops z→y, and the pattern with null predicate and object drops d→e,
			// leaving 5 − 2 = 3.
			aConn.remove().context(G);
			aConn.remove().statements(new URIImpl("urn:t:d"), null, null);
			aConn.commit();
			assertEquals(3, aConn.size());

			aConn.begin();
			// all() takes the remaining 3, leaving size 0.
			aConn.remove().all();
			aConn.commit();
			assertEquals(0, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * The statements of the query are removed, and the commit returns.
	 */
	@Test(timeout = 60000)
	public void removeByQuery() throws Exception {
		dbms.memory("apiremoveq").create(file(DATA, ".ttl"));
		Connection aConn = connect("apiremoveq");
		try {
			aConn.begin();
			// The construct yields the two P statements a→b and b→c; removing them leaves only c q
			// "x", hence size 1.
			aConn.remove().query(aConn.query("construct { ?s <urn:t:p> ?o } where { ?s <urn:t:p> ?o }"));
			aConn.commit();
			assertEquals(1, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * One IO reads each file in the format its own name suggests.
	 */
	@Test
	public void readFilesOfTwoFormats() throws Exception {
		dbms.memory("apitwoformats").create();
		Connection aConn = connect("apitwoformats");
		try {
			aConn.begin();
			// No format is given, so each file is parsed by its suffix: 1 N-Triples statement plus
			// 3 Turtle ones make 4.
			aConn.add().io().file(file("<urn:t:z> <urn:t:p> <urn:t:y> .\n", ".nt")).file(file(DATA, ".ttl"));
			aConn.commit();
			assertEquals(4, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Removing statements, then a named graph, then statements again in one transaction commits.
	 */
	@Test
	public void removeStatementsGraphStatements() throws Exception {
		File aNamed = file("<urn:t:z> <urn:t:p> <urn:t:y> .\n", ".nt");
		dbms.memory("apiremovemix").create(Functions.forMap(ImmutableMap.<File, Resource>of(aNamed, G), null), file(DATA, ".ttl"), aNamed);
		Connection aConn = connect("apiremovemix");
		try {
			aConn.begin();
			// Three removals of one statement each (a→b, then the single statement of G, then b→c)
			// out of 4 leave c q "x" alone.
			aConn.remove().statements(new URIImpl("urn:t:a"), P, new URIImpl("urn:t:b"));
			aConn.remove().context(G);
			aConn.remove().statements(new URIImpl("urn:t:b"), P, new URIImpl("urn:t:c"));
			aConn.commit();
			assertEquals(1, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * An auto-commit change that fails leaves no transaction open: the next change commits on its own.
	 */
	@Test
	public void autoCommitAfterFailedChange() throws Exception {
		dbms.memory("apiautofail").create();
		Connection aConn = connect("apiautofail");
		try {
			// With auto-commit on, each change below runs without begin and commit.
			aConn.setAutoCommit(true);
			try {
				// The line has a subject and a predicate but no object, so parsing fails and the
				// change throws.
				aConn.add().io().file(file("<urn:t:a> <urn:t:p> .", ".ttl"));
				fail("the file is not Turtle");
			}
			catch (StardogException e) {
				// expected
			}
			// This add commits on its own, so the failed change left nothing behind and size is 1.
			aConn.add().statement(new URIImpl("urn:t:a"), P, new URIImpl("urn:t:b"));
			assertEquals(1, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Round-trips two statements through each of seven formats. Rio writes them to a temp file
	 * named with the format's default extension; the connection reads the file back by that
	 * extension into a context named after it; that context must then hold exactly 2.
	 */
	@Test
	public void readEachFormat() throws Exception {
		dbms.memory("apiformats").create();
		org.openrdf.model.Graph aGraph = new org.openrdf.model.impl.GraphImpl();
		aGraph.add(new URIImpl("urn:t:a"), P, new URIImpl("urn:t:b"));
		aGraph.add(new URIImpl("urn:t:b"), P, new LiteralImpl("x"));

		Connection aConn = connect("apiformats");
		try {
			for (RDFFormat aFormat : new RDFFormat[] { RDFFormat.RDFXML, RDFFormat.NTRIPLES, RDFFormat.TURTLE, RDFFormat.N3,
			                                           RDFFormat.TRIG, RDFFormat.TRIX, RDFFormat.NQUADS }) {
				// the format is known by the extension of the file
				File aFile = File.createTempFile("data", "." + aFormat.getDefaultFileExtension());
				java.io.FileOutputStream aOut = new java.io.FileOutputStream(aFile);
				// There is one writer per format and file, and endRDF runs before the stream is
				// closed so the writer finishes its output.
				RDFWriter aWriter = Rio.createWriter(aFormat, aOut);
				aWriter.startRDF();
				for (org.openrdf.model.Statement aStmt : aGraph) {
					aWriter.handleStatement(aStmt);
				}
				aWriter.endRDF();
				aOut.close();

				// Naming the context after the extension keeps each format's count apart from the
				// earlier ones; if two formats shared an extension, the count would pass 2.
				URI aContext = new URIImpl("urn:f:" + aFormat.getDefaultFileExtension());
				aConn.begin();
				aConn.add().io().context(aContext).file(aFile);
				aConn.commit();
				assertEquals(aFormat.getName(), 2, count(aConn.get().context(aContext).iterator()));
			}
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void queries() throws Exception {
		Connection aConn = connect("apimem");
		try {
			// Binding x to a leaves a single answer, y = b, so the following hasNext must be
			// false.
			TupleQueryResult aRes = aConn.query("select ?y where { ?x <urn:t:p> ?y }").parameter("x", new URIImpl("urn:t:a")).executeSelect();
			assertEquals("urn:t:b", aRes.next().getValue("y").stringValue());
			assertFalse(aRes.hasNext());
			aRes.close();

			// Two P statements match, and limit(1) cuts the result to 1 row.
			assertEquals(1, count(aConn.query("select * where { ?x <urn:t:p> ?y }").limit(1).executeSelect()));
			// The bound literal "x" matches c q "x"; "w" matches nothing, so the second ask is
			// false.
			assertTrue(aConn.query("ask { ?x <urn:t:q> ?y }").parameter("y", new LiteralImpl("x")).executeAsk());
			assertFalse(aConn.query("ask { ?x <urn:t:q> ?y }").parameter("y", new LiteralImpl("w")).executeAsk());
			// The construct emits one reversed statement for each of the two P matches.
			assertEquals(2, count(aConn.query("construct { ?y <urn:t:r> ?x } where { ?x <urn:t:p> ?y }").executeGraph()));

			// the dataset of the query: the named graph only
			TupleQueryResult aNamed = aConn.query("select ?s from <urn:t:g> where { ?s ?p ?o }").executeSelect();
			// Only z→y lives in G, so the from clause yields one row with s = z.
			assertEquals("urn:t:z", aNamed.next().getValue("s").stringValue());
			assertFalse(aNamed.hasNext());
			aNamed.close();
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void exportAllGraphs() throws Exception {
		Connection aConn = connect("apimem");
		try {
			StringWriter aOut = new StringWriter();
			RDFWriter aWriter = Rio.createWriter(RDFFormat.NQUADS, aOut);
			aWriter.startRDF();
			// Contexts.ALL reads the default and named graphs together. The N-Quads text therefore
			// has one line per statement, 3 + 1 = 4, and the G statement carries its graph as the
			// fourth term.
			com.clarkparsia.common.iterations.Iteration<org.openrdf.model.Statement, StardogException> aIt = aConn.get().context(Contexts.ALL).iterator();
			while (aIt.hasNext()) {
				aWriter.handleStatement(aIt.next());
			}
			aIt.close();
			aWriter.endRDF();
			assertEquals(4, aOut.toString().trim().split("\n").length);
			assertTrue(aOut.toString().contains("<urn:t:z> <urn:t:p> <urn:t:y> <urn:t:g>"));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void namespaces() throws Exception {
		Connection aConn = connect("apimem");
		try {
			// Both calls are expected to return true, and prefixes() must list t between them and
			// not after.
			assertTrue(aConn.namespaces().add("t", "urn:t:"));
			assertTrue(prefixes(aConn).contains("t"));
			assertTrue(aConn.namespaces().remove("t"));
			assertFalse(prefixes(aConn).contains("t"));
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Collects only the prefixes of the connection's namespaces, for the contains checks.
	 */
	private static java.util.List<String> prefixes(Connection theConn) throws StardogException {
		java.util.List<String> aPrefixes = Lists.newArrayList();
		for (Namespace aNs : theConn.namespaces()) {
			aPrefixes.add(aNs.getPrefix());
		}
		return aPrefixes;
	}

	@Test
	public void views() throws Exception {
		// The reasoning type is set on the configuration, and as() then asks the connection for
		// its ReasoningConnection view.
		Connection aConn = ConnectionConfiguration.to("apimem").credentials("admin", "admin").reasoning(ReasoningType.QL).connect();
		try {
			assertTrue(aConn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			aConn.close();
		}

		// Search needs a database made searchable at creation, so apimem is not used. "x" matches
		// the one literal of DATA, giving 1 hit.
		dbms.memory("apisearch").searchable(true).create(file(DATA, ".ttl"));
		aConn = connect("apisearch");
		try {
			assertEquals(1, count(aConn.as(SearchConnection.class).search().query("x").search().iteration()));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void connectionStringAndDrivers() throws Exception {
		// The connection string carries the database and the reasoning type together; size is 4,
		// as with the plain apimem connection.
		Connection aConn = ConnectionConfiguration.from("snarl://local/apimem;reasoning=QL").credentials("admin", "admin").connect();
		try {
			assertEquals(4, aConn.size());
		}
		finally {
			aConn.close();
		}

		DriverManager aManager = com.clarkparsia.stardog.Stardog.getDriverManager();
		assertTrue(aManager.getDriver("snarl://local/").acceptsURL("snarl://localhost:5820/"));
		assertNotSame(aManager.getDriver("snarl://local/"), aManager.getDriver("http://localhost:5822/"));
		try {
			aManager.getDriver("ftp://localhost/");
			fail("no driver takes ftp");
		}
		catch (StardogException e) {
			// expected
		}
	}

	@Test
	public void pool() throws Exception {
		// The pool keeps one to two connections. The connection taken by obtain is handed back
		// with release before shutdown.
		ConnectionPool aPool = ConnectionPoolConfig.using(ConnectionConfiguration.to("apimem").credentials("admin", "admin")).minPool(1).maxPool(2).create();
		Connection aConn = aPool.obtain();
		assertEquals(4, aConn.size());
		aPool.release(aConn);
		aPool.shutdown();
	}

	@Test
	public void admin() throws Exception {
		// apidisk holds DATA's 3 statements, and the steps below go through admin operations while
		// it is offline and then online.
		dbms.disk("apidisk").create(file(DATA, ".ttl"));
		assertTrue(dbms.list().contains("apidisk"));

		// While the database is offline, the consistency option is set and copy, optimize and
		// migrate run. Punning is refused even then, since it is set at creation only.
		dbms.offline("apidisk");
		assertEquals(Boolean.FALSE, dbms.get("apidisk", DatabaseOptions.ONLINE));
		dbms.set("apidisk", DatabaseOptions.CONSISTENCY_AUTOMATIC, true);
		assertEquals(Boolean.TRUE, dbms.get("apidisk", DatabaseOptions.CONSISTENCY_AUTOMATIC));
		try {
			dbms.set("apidisk", DatabaseOptions.PUNNING_ENABLED, true);
			fail("punning is set at creation only");
		}
		catch (StardogException e) {
			// expected
		}
		dbms.copy("apidisk", "apicopy");
		dbms.optimize("apidisk");
		dbms.migrate("apidisk");
		dbms.online("apidisk");
		assertEquals(Boolean.TRUE, dbms.get("apidisk", DatabaseOptions.ONLINE));
		// Once the database is back online, optimize throws.
		try {
			dbms.optimize("apidisk");
			fail("an online database is not optimized");
		}
		catch (StardogException e) {
			// expected
		}

		// a copy starts offline
		dbms.online("apicopy");
		// The copy holds apidisk's 3 statements.
		Connection aConn = connect("apicopy");
		try {
			assertEquals(3, aConn.size());
		}
		finally {
			aConn.close();
		}

		dbms.drop("apicopy");
		assertFalse(dbms.list().contains("apicopy"));

		// builder takes a Metadata whose NAME gives the database name and whose INDEX_TYPE chooses
		// memory; get then reads the option back.
		dbms.builder(com.clarkparsia.stardog.metadata.Metadata.create().set(DatabaseOptions.NAME, "apibuilt")
		             .set(com.clarkparsia.stardog.index.IndexOptions.INDEX_TYPE, com.clarkparsia.stardog.index.IndexOptions.IndexType.Memory)).create();
		assertEquals(com.clarkparsia.stardog.index.IndexOptions.IndexType.Memory, dbms.get("apibuilt", com.clarkparsia.stardog.index.IndexOptions.INDEX_TYPE));
	}
}
