/*
 * Each test creates its own uniquely named database on the one embedded server, so no test sees
 * another's data. Hits are read either through a hits helper, which drains and closes a search
 * iteration into a list, or through a SPARQL select. The server is started and logged into once
 * before all tests and stopped after them.
 */
package com.clarkparsia.stardog.index.search;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.clarkparsia.stardog.api.search.SearchResult;
import com.clarkparsia.stardog.api.search.Searcher;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Full-text search over the literals of a database created with search enabled, through the client API on the
 * embedded server of this JVM (snarl://local/): the searcher of a {@link SearchConnection} and the text-match
 * property function of SPARQL, the index following the transactions, and its rebuild by reindexing.
 */
public class SearchTest {
	/**
	 * The predicate URI is wrapped in angle brackets so it can be spliced into SPARQL text as an
	 * IRI.
	 */
	private static final String MATCH = "<" + Searchable.MATCH_PREDICATE + ">";

	/**
	 * Shared by every test: set in start, used to create and configure databases, and logged out
	 * in stop.
	 */
	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		StardogDBMS.startEmbeddedServer();
		// The login needs the server started on the line before.
		dbms = StardogDBMS.login("admin", "admin".toCharArray());
	}

	@AfterClass
	public static void stop() throws Exception {
		dbms.logout();
		// Logs out before the server stops, while the server can still answer.
		StardogDBMS.stopEmbeddedServer();
	}

	static Connection connect(String theDb) throws StardogException {
		return ConnectionConfiguration.to(theDb).credentials("admin", "admin").connect();
	}

	/**
	 * A new searchable database holding one literal per subject urn:s:0, urn:s:1 ..., added in a transaction.
	 */
	static Connection searchable(String theDb, String... theLiterals) throws Exception {
		// Search is switched on when the database is created, so the statements added below are
		// indexed as they commit.
		dbms.disk(theDb).searchable(true).create();
		Connection aConn = connect(theDb);
		aConn.begin();
		for (int i = 0; i < theLiterals.length; i++) {
			// Literal i goes to subject urn:s:i; the tests rely on this, e.g. "fox" from literal 0
			// must hit urn:s:0.
			aConn.add().statement(new URIImpl("urn:s:" + i), new URIImpl("urn:p"), new LiteralImpl(theLiterals[i]));
		}
		aConn.commit();
		// The connection is returned open, and each caller closes it in finally.
		return aConn;
	}

	static List<SearchResult> hits(Searcher theSearcher) throws Exception {
		Iteration<SearchResult, QueryEvaluationException> aIt = theSearcher.search().iteration();
		List<SearchResult> aHits = Lists.newArrayList();
		while (aIt.hasNext()) {
			aHits.add(aIt.next());
		}
		// Closed only after the last hit is read, so the list holds every hit the search returned.
		aIt.close();
		return aHits;
	}

	static List<SearchResult> hits(Connection theConn, String theQuery) throws Exception {
		// Views the same connection as a search connection; no limit or threshold is set, so all
		// matches come back.
		return hits(theConn.as(SearchConnection.class).search().query(theQuery));
	}

	@Test
	public void searcher() throws Exception {
		Connection aConn = searchable("srchbasic", "the quick brown fox", "a lazy dog sleeps");
		try {
			List<SearchResult> aHits = hits(aConn, "fox");
			assertEquals(1, aHits.size());
			assertEquals(new URIImpl("urn:s:0"), aHits.get(0).getHit());
			assertTrue(aHits.get(0).getScore() > 0);
			assertEquals(0, aHits.get(0).getIndex());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void propertyFunction() throws Exception {
		Connection aConn = searchable("srchpf", "the quick brown fox", "a lazy dog sleeps");
		try {
			// The literal bound to ?l is matched against 'dog' and ?score receives its score; the
			// join with ?s <urn:p> ?l turns the literal back into its subject, urn:s:1.
			TupleQueryResult aRes = aConn.query("select ?s ?score where { ?s <urn:p> ?l . ( ?l ?score ) " + MATCH + " ( 'dog' ) }").executeSelect();
			assertTrue(aRes.hasNext());
			assertEquals("urn:s:1", aRes.next().getValue("s").stringValue());
			assertFalse(aRes.hasNext());
			aRes.close();
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * A database whose search is enabled afterwards, while offline, has its index built from its data when it
	 * comes online.
	 */
	@Test
	public void reindex() throws Exception {
		File aData = File.createTempFile("data", ".nt");
		Files.write("<urn:s:0> <urn:p> \"a green parrot\" .\n", aData, Charsets.UTF_8);
		dbms.disk("srchre").create(aData);
		// The search option is changed while the database is offline.
		dbms.offline("srchre");
		dbms.set("srchre", DatabaseOptions.SEARCHABLE, true);
		dbms.online("srchre");
		Connection aConn = connect("srchre");
		try {
			// Nothing was added after search was enabled, so one hit shows the index was built
			// from the data already loaded.
			assertEquals(1, hits(aConn, "parrot").size());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void removedAndRolledBack() throws Exception {
		Connection aConn = searchable("srchtx", "the quick brown fox", "a lazy dog sleeps");
		try {
			aConn.begin();
			// The null predicate and object match anything, so every statement of urn:s:0 is
			// removed.
			aConn.remove().statements(new URIImpl("urn:s:0"), null, null);
			aConn.commit();
			assertEquals(0, hits(aConn, "fox").size());

			aConn.begin();
			aConn.add().statement(new URIImpl("urn:s:9"), new URIImpl("urn:p"), new LiteralImpl("a red cat"));
			// The rollback means the literal "a red cat" never reaches the search index.
			aConn.rollback();
			assertEquals(0, hits(aConn, "cat").size());
			// Removing urn:s:0 left urn:s:1 and its "dog" literal in the index.
			assertEquals(1, hits(aConn, "dog").size());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void queryDoesNotParse() throws Exception {
		Connection aConn = searchable("srchparse", "the quick brown fox");
		try {
			// The open parenthesis leaves the query unbalanced; either exception type below passes
			// the test, and any other outcome reaches fail.
			hits(aConn, "fox AND (");
			fail("a query that does not parse");
		}
		catch (StardogException e) {
			// expected
		}
		catch (QueryEvaluationException e) {
			// expected
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * The limit cuts the hits; the threshold keeps the hits scoring at least as much as it.
	 */
	@Test
	public void thresholdAndLimit() throws Exception {
		// All four literals contain "fox" but differ in length and count, so their scores differ,
		// as checked below.
		Connection aConn = searchable("srchlim", "fox", "fox fox and a dog", "a fox", "the fox and the hound ran away far");
		try {
			List<SearchResult> aAll = hits(aConn, "fox");
			assertEquals(4, aAll.size());
			assertEquals(2, hits(aConn.as(SearchConnection.class).search().query("fox").limit(2)).size());

			// aLast starts at the largest double so the first score replaces it.
			double aTop = 0, aLast = Double.MAX_VALUE;
			for (SearchResult aHit : aAll) {
				aTop = Math.max(aTop, aHit.getScore());
				aLast = Math.min(aLast, aHit.getScore());
			}
			assertTrue(aTop > aLast);
			// The threshold sits midway between the top and lowest scores, so the top hit passes
			// and the lowest fails; with scores 1.0 and 0.4 it is 0.7, leaving one to three hits.
			List<SearchResult> aAbove = hits(aConn.as(SearchConnection.class).search().query("fox").threshold((aTop + aLast) / 2));
			assertFalse(aAbove.isEmpty());
			assertTrue(aAbove.size() < 4);
			for (SearchResult aHit : aAbove) {
				assertTrue(aHit.getScore() >= (aTop + aLast) / 2);
			}
			// No score exceeds aTop, so with a positive top score no hit reaches twice that.
			assertEquals(0, hits(aConn.as(SearchConnection.class).search().query("fox").threshold(aTop * 2)).size());
		}
		finally {
			aConn.close();
		}
	}
}
