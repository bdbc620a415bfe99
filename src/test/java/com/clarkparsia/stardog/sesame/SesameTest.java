/*
 * Exercises the Sesame binding against an embedded server: the repository and its connection, a
 * repository built from a Turtle configuration through Sesame's registry, the Sail alone and
 * wrapped in a SailRepository, and two literals from the value factory. start creates one
 * in-memory database for each group of tests and logs in as admin. Tests that share sesrepo see
 * each other's data, so they clear what they add or check sizes relative to the starting size.
 * addData writes a fixed four-statement graph whose counts the assertions trace.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import info.aduna.iteration.CloseableIteration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.config.RepositoryConfig;
import org.openrdf.repository.config.RepositoryImplConfig;
import org.openrdf.repository.config.RepositoryRegistry;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.openrdf.sail.SailConnection;

import java.io.StringReader;

import static com.clarkparsia.stardog.api.ApiTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Sesame binding: repository, repository connection and Sail over the embedded server.
 */
public class SesameTest {
	/**
	 * URIs shared by the data and the assertions; G serves as the named graph.
	 */
	private static final URI A = new URIImpl("urn:s:a");

	private static final URI B = new URIImpl("urn:s:b");

	private static final URI C = new URIImpl("urn:s:c");

	private static final URI P = new URIImpl("urn:s:p");

	private static final URI Q = new URIImpl("urn:s:q");

	private static final URI G = new URIImpl("urn:s:g");

	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.toEmbeddedServer().credentials("admin", "admin".toCharArray()).login();
		dbms.memory("sesrepo").create();
		dbms.memory("sesfactory").create();
		dbms.memory("sessail").create();
		dbms.memory("sesquery").create();

		// the connection string of a repository config has no credentials: the anonymous user
		dbms.getPermissionManager().addUserPerm("anonymous", ActionType.READ, ResourceType.DATABASE, "sesfactory");
		// WRITE as well as READ, because the configuration test adds and commits a statement.
		dbms.getPermissionManager().addUserPerm("anonymous", ActionType.WRITE, ResourceType.DATABASE, "sesfactory");
	}

	@AfterClass
	public static void stop() throws Exception {
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	/**
	 * Each call builds and initialises a new repository logged in as admin; callers shut it down
	 * in finally.
	 */
	private static StardogRepository repository(String theDb) throws Exception {
		StardogRepository aRepo = new StardogRepository(ConnectionConfiguration.to(theDb).credentials("admin", "admin"));
		aRepo.initialize();
		return aRepo;
	}

	/**
	 * a p b . b p c . c q "x" . and, in the named graph G, a q c .
	 */
	private static void addData(RepositoryConnection theConn) throws Exception {
		theConn.add(A, P, B);
		theConn.add(B, P, C);
		theConn.add(C, Q, new LiteralImpl("x"));
		theConn.add(A, Q, C, G);
		// The commit makes all four statements visible to size and queries: three in the default
		// graph and one in G.
		theConn.commit();
	}

	@Test
	public void addGetRemoveClear() throws Exception {
		StardogRepository aRepo = repository("sesrepo");
		RepositoryConnection aConn = aRepo.getConnection();
		try {
			addData(aConn);
			// size counts every context: three default statements plus one in G make 4.
			assertEquals(4, aConn.size());
			assertTrue(aConn.hasStatement(A, P, B, false));
			assertFalse(aConn.hasStatement(B, P, A, false));
			// A null subject and object act as wildcards: a p b and b p c match, so 2.
			assertEquals(2, count(aConn.getStatements(null, P, null, false)));

			// the named graph: its statement carries the context, and only it is in the context
			CloseableIteration<Statement, ?> aNamed = aConn.getStatements(null, null, null, false, G);
			Statement aStmt = aNamed.next();
			assertEquals(G, aStmt.getContext());
			assertEquals(C, aStmt.getObject());
			assertFalse(aNamed.hasNext());
			aNamed.close();
			CloseableIteration<Resource, ?> aContexts = aConn.getContextIDs();
			assertEquals(G, aContexts.next());
			aContexts.close();

			// Removes a p b only, so 4 - 1 = 3.
			aConn.remove(A, P, null);
			aConn.commit();
			assertEquals(3, aConn.size());
			assertFalse(aConn.hasStatement(A, P, B, false));

			// a context with two statements is listed once
			aConn.add(B, Q, C, G);
			aConn.commit();
			// getContextIDs lists only named graphs, and each one once, so the two statements in G
			// still give 1.
			assertEquals(1, count(aConn.getContextIDs()));

			// Before this the store holds b p c, c q "x", a q c in G and b q c in G; clearing G
			// leaves 2, and clear with no context removes the rest.
			aConn.clear(G);
			aConn.commit();
			assertEquals(2, aConn.size());
			aConn.clear();
			aConn.commit();
			assertEquals(0, aConn.size());
		}
		finally {
			aConn.close();
			aRepo.shutDown();
		}
	}

	@Test
	public void rolledBack() throws Exception {
		StardogRepository aRepo = repository("sesrepo");
		RepositoryConnection aConn = aRepo.getConnection();
		try {
			// The size is taken first because sesrepo is shared with other tests.
			long aSize = aConn.size();
			aConn.add(new URIImpl("urn:s:rolled"), P, B);
			// Rollback discards the uncommitted add, so the size is unchanged.
			aConn.rollback();
			assertEquals(aSize, aConn.size());
			assertFalse(aConn.hasStatement(new URIImpl("urn:s:rolled"), null, null, false));
		}
		finally {
			aConn.close();
			aRepo.shutDown();
		}
	}

	@Test
	public void namespaces() throws Exception {
		StardogRepository aRepo = repository("sesrepo");
		RepositoryConnection aConn = aRepo.getConnection();
		try {
			aConn.setNamespace("ses", "urn:s:");
			assertEquals("urn:s:", aConn.getNamespace("ses"));
			boolean aFound = false;
			CloseableIteration<org.openrdf.model.Namespace, ?> aNs = aConn.getNamespaces();
			while (aNs.hasNext()) {
				// |= keeps aFound true once any prefix matches.
				aFound |= aNs.next().getPrefix().equals("ses");
			}
			aNs.close();
			assertTrue(aFound);
			aConn.removeNamespace("ses");
			assertEquals(null, aConn.getNamespace("ses"));

			// clearing removes every namespace, the standard ones too
			aConn.setNamespace("ses", "urn:s:");
			aConn.clearNamespaces();
			assertEquals(0, count(aConn.getNamespaces()));
		}
		finally {
			aConn.close();
			aRepo.shutDown();
		}
	}

	@Test
	public void queriesWithBindingsAndDatasets() throws Exception {
		StardogRepository aRepo = repository("sesquery");
		RepositoryConnection aConn = aRepo.getConnection();
		try {
			addData(aConn);

			// The binding fixes ?x to A before evaluation, so only a p b matches and ?y is B.
			TupleQuery aSelect = aConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?y where { ?x <urn:s:p> ?y }");
			aSelect.setBinding("x", A);
			TupleQueryResult aRes = aSelect.evaluate();
			assertEquals(B, aRes.next().getValue("y"));
			assertFalse(aRes.hasNext());
			aRes.close();

			// a removed or cleared binding no longer restricts the query
			aSelect.removeBinding("x");
			// Without the binding, both p statements match, giving 2 rows.
			assertEquals(2, count(aSelect.evaluate()));
			aSelect.setBinding("x", A);
			aSelect.clearBindings();
			assertEquals(2, count(aSelect.evaluate()));

			BooleanQuery aAsk = (BooleanQuery) aConn.prepareQuery(QueryLanguage.SPARQL, "ask { ?x <urn:s:q> ?y }");
			// Bound to the literal "x", the ask matches c q "x"; bound to "w", nothing matches.
			aAsk.setBinding("y", new LiteralImpl("x"));
			assertTrue(aAsk.evaluate());
			aAsk.setBinding("y", new LiteralImpl("w"));
			assertFalse(aAsk.evaluate());

			GraphQueryResult aGraph = aConn.prepareGraphQuery(QueryLanguage.SPARQL, "construct { ?y <urn:s:r> ?x } where { ?x <urn:s:p> ?y }").evaluate();
			// The construct yields one statement for each p match, so 2.
			assertEquals(2, count(aGraph));

			// the dataset of the query: the named graph only
			TupleQueryResult aNamed = aConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?s ?o from <urn:s:g> where { ?s ?p ?o }").evaluate();
			// FROM restricts the dataset to G, whose only statement is a q c.
			BindingSet aRow = aNamed.next();
			assertEquals(A, aRow.getValue("s"));
			assertEquals(C, aRow.getValue("o"));
			assertFalse(aNamed.hasNext());
			aNamed.close();
		}
		finally {
			aConn.close();
			aRepo.shutDown();
		}
	}

	@Test
	public void factoryFromRepositoryConfig() throws Exception {
		// a repository configuration as Sesame's repository manager reads it
		String aConfig = "@prefix rep: <http://www.openrdf.org/config/repository#> .\n"
		                 + "<urn:s:repo> a rep:Repository ; rep:repositoryID \"sesfactory\" ;\n"
		                 + "  rep:repositoryImpl [ rep:repositoryType \"stardog\" ;\n"
		                 + "    <http://sesame.stardog.com/connectionString> \"snarl://local/sesfactory\" ] .\n";
		// The Turtle is parsed into a Graph; RepositoryConfig reads the node urn:s:repo from it,
		// and its implementation config is a StardogRepositoryConfig carrying the connection
		// string.
		Graph aGraph = new GraphImpl();
		org.openrdf.rio.RDFParser aParser = Rio.createParser(RDFFormat.TURTLE);
		aParser.setRDFHandler(new StatementCollector(aGraph));
		aParser.parse(new StringReader(aConfig), "urn:s:");

		RepositoryImplConfig aImpl = RepositoryConfig.create(aGraph, new URIImpl("urn:s:repo")).getRepositoryImplConfig();
		assertEquals("snarl://local/sesfactory", ((StardogRepositoryConfig) aImpl).getConnectionString());

		// The registry finds the repository factory by the type of the implementation config.
		Repository aRepo = RepositoryRegistry.getInstance().get(aImpl.getType()).getRepository(aImpl);
		aRepo.initialize();
		RepositoryConnection aConn = aRepo.getConnection();
		try {
			// The connection string carries no credentials, so this write runs as anonymous, which
			// relies on the grants made in start.
			aConn.add(A, P, B);
			aConn.commit();
			assertEquals(1, aConn.size());
		}
		finally {
			aConn.close();
			aRepo.shutDown();
		}
	}

	@Test
	public void byteLiteralsOfTheValueFactory() throws Exception {
		// Two byte literals of the same value compare equal.
		assertEquals(StardogValueFactory.instance().createLiteral((byte) 5), StardogValueFactory.instance().createLiteral((byte) 5));
	}

	@Test
	public void decimalOfADouble() throws Exception {
		// The double 1e10 is labelled with plain digits, not the 1.0E10 that Double.toString
		// gives.
		assertEquals("10000000000", StardogValueFactory.instance().createLiteral((Number) 1e10).getLabel());
	}

	@Test
	public void sail() throws Exception {
		StardogSail aSail = new StardogSail(ConnectionConfiguration.to("sessail").credentials("admin", "admin"));
		aSail.initialize();
		try {
			SailConnection aConn = aSail.getConnection();
			try {
				aConn.addStatement(A, P, B);
				aConn.addStatement(B, P, C);
				aConn.addStatement(C, Q, new LiteralImpl("x"));
				aConn.addStatement(A, Q, C, G);
				aConn.commit();
				// Through the Sail, the same four statements give a size of 4, with one of them in
				// G.
				assertEquals(4, aConn.size());
				assertEquals(1, count(aConn.getStatements(null, null, null, false, G)));
				CloseableIteration<? extends Resource, ?> aContexts = aConn.getContextIDs();
				assertEquals(G, aContexts.next());
				aContexts.close();

				aConn.addStatement(C, P, A);
				// The uncommitted c p a is discarded.
				aConn.rollback();
				assertEquals(4, aConn.size());

				// Removes a p b, leaving 3.
				aConn.removeStatements(A, P, null);
				aConn.commit();
				assertEquals(3, aConn.size());

				aConn.addStatement(B, Q, C, G);
				aConn.commit();
				assertEquals(1, count(aConn.getContextIDs()));

				// a clear of a graph keeps the changes not yet sent to other graphs
				aConn.addStatement(C, Q, B);
				// c q b is added without a commit, then G is cleared; after the commit c q b is
				// still there.
				aConn.clear(G);
				aConn.commit();
				assertEquals(1, count(aConn.getStatements(C, Q, B, false)));
			}
			finally {
				aConn.close();
			}

			// a query with a binding, through Sesame's Sail repository
			RepositoryConnection aRepoConn = new SailRepository(aSail).getConnection();
			try {
				TupleQuery aQuery = aRepoConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?o where { ?s ?p ?o }");
				// Only b p c remains with subject B, since b q c was cleared from G, so ?o is C
				// alone.
				aQuery.setBinding("s", B);
				TupleQueryResult aRes = aQuery.evaluate();
				assertEquals(C, aRes.next().getValue("o"));
				assertFalse(aRes.hasNext());
				aRes.close();
			}
			finally {
				aRepoConn.close();
			}
		}
		finally {
			// The Sail is shut down in the outer finally, so this also happens when a query fails.
			aSail.shutDown();
		}
	}
}
