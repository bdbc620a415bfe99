/*
 * Starts an HTTP server on a free port, loads a three-triple graph into an in-memory database
 * named profdb, then runs the profiler and correctness tools through their main methods, capturing
 * what they print. The static server and url are set in start, used by every test to build
 * connection URLs, and used again by stop, which drops the database before stopping the server.
 * Results are checked by reading the profiler's saved run back through FileBasedResultsRepository,
 * by the latest run of the configured name.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.profiler.io.FileBasedResultsRepository;
import com.clarkparsia.stardog.server.Server;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.util.Locale;

import static com.clarkparsia.stardog.ToolsTest.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The query profiler and correctness runners (QueryProfiler with its default and its BSBM runner,
 * QueryCorrectness), run as their usage says against a database of an HTTP server on a free port.
 */
public class ToolsProfilerTest {
	/**
	 * Two triples use urn:t:p (a to b, b to c) and one uses urn:t:q, so SELECT gives two rows, ASK
	 * is true, and a query for every predicate gives p twice and q once.
	 */
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/** two rows on DATA */
	private static final String SELECT = "SELECT ?s ?o WHERE { ?s <urn:t:p> ?o }";

	/** true on DATA */
	private static final String ASK = "ASK { <urn:t:c> <urn:t:q> \"x\" }";

	private static Server server;

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
		// can bind that number.
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();

		server = TestUtil.startHttpServer(aPort);
		// The URL ends with a slash so the database name can be appended to it, as in url +
		// "profdb".
		url = "http://127.0.0.1:" + aPort + "/";

		File aData = File.createTempFile("prof", ".ttl");
		Files.write(DATA, aData, Charsets.UTF_8);
		StardogDBMS aDbms = StardogDBMS.login(url, "admin", "admin".toCharArray());
		aDbms.memory("profdb").create(aData);
		aDbms.logout();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The drop goes through the server, so it must come before server.stop().
		StardogDBMS aDbms = StardogDBMS.login(url, "admin", "admin".toCharArray());
		aDbms.drop("profdb");
		aDbms.logout();
		server.stop();
	}

	/**
	 * Parent directories are made first, so callers can write into a directory that does not exist
	 * yet.
	 */
	private static File write(File theDir, String theName, String theText) throws Exception {
		theDir.mkdirs();
		File aFile = new File(theDir, theName);
		Files.write(theText, aFile, Charsets.UTF_8);
		return aFile;
	}

	/**
	 * The query name is the assertion message, so a failure names the query; the count is compared
	 * with a delta of 0, as an exact match.
	 */
	private static void assertTest(ProfilingResults theResults, String theName, int theRuns, double theCount) {
		QueryTest aTest = theResults.getQueryTest(theName);
		assertEquals(theName, theRuns, aTest.getExecutionNumber());
		assertEquals(theName, theCount, aTest.getCount(), 0);
		assertFalse(theName, aTest.isFailure());
	}

	@Test
	public void queryProfiler() throws Exception {
		File aDir = Files.createTempDir();
		File aQueries = new File(aDir, "queries");
		write(aQueries, "q1.sparql", SELECT);
		write(aQueries, "q2.sparql", ASK);
		// the shared settings come through an import
		write(aDir, "base.properties", "url=" + url + "profdb\nrepo=" + new File(aDir, "repo") + "\ntime.constraint.default=10\n");
		// repeats=2 and warmups=1: the asserted execution numbers of 2 show that the warm-up run
		// is not counted.
		final File aConfig = write(aDir, "prof.properties", "imports=base.properties\nname=proftest\nrepeats=2\nwarmups=1\nqueries=" + aQueries + "/*.sparql\n");

		String aOut = out(new Main() { public void run() throws Exception { QueryProfiler.main(new String[] { aConfig.getPath() }); } });

		assertTrue(aOut, aOut.contains("Current run: SUCCESS"));
		// The repository is the repo directory that base.properties named, and the run is looked
		// up by the name proftest.
		ProfilingResults aResults = new FileBasedResultsRepository(new File(aDir, "repo")).getLatestResults("proftest");
		assertEquals(url + "profdb", aResults.getConnectionURL());
		assertEquals(2, aResults.size());
		// q1 counts the two rows of SELECT and q2 counts 1 for the ASK, each over the two counted
		// runs.
		assertTest(aResults, "q1", 2, 2);
		assertTest(aResults, "q2", 2, 1);
	}

	/**
	 * Where the decimal separator is a comma, the run is still saved in the form the repository reads back.
	 */
	@Test
	public void queryProfilerCommaLocale() throws Exception {
		// The old default is kept and restored in finally, so later tests run in the usual locale;
		// in the German locale the decimal separator is a comma.
		Locale aLocale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			queryProfiler();
		}
		finally {
			Locale.setDefault(aLocale);
		}
	}

	@Test
	public void bsbmQueryProfilerRunner() throws Exception {
		File aDir = Files.createTempDir();
		File aData = new File(aDir, "bsbm/td_data");
		// The mix lists query numbers 1, 2, 1, which match the files query1.txt and query2.txt.
		write(aData, "querymix.txt", "1 2 1\n");
		write(aData, "query1.txt", SELECT);
		write(aData, "query2.txt", ASK);
		// bsbm.root with bsbm.idir=td_data resolves to the directory that holds the mix and the
		// query files.
		final File aConfig = write(aDir, "bsbm.properties",
		                     "name=bsbmtest\nurl=" + url + "profdb\nrepo=" + new File(aDir, "repo") + "\n" +
		                     "runner=" + BSBMQueryProfilerRunner.class.getName() + "\n" +
		                     "bsbm.root=" + new File(aDir, "bsbm") + "\nbsbm.idir=td_data\nbsbm.seed=1\n" +
		                     "repeats=2\nwarmups=1\ntime.constraint.default=10\n");

		String aOut = out(new Main() { public void run() throws Exception { QueryProfiler.main(new String[] { aConfig.getPath() }); } });

		assertTrue(aOut, aOut.contains("Current run: SUCCESS"));
		// two mixes, each running query 1 twice and query 2 once
		ProfilingResults aResults = new FileBasedResultsRepository(new File(aDir, "repo")).getLatestResults("bsbmtest");
		assertEquals(2, aResults.size());
		// Query 1 runs twice in each of the two mixes, so 2 × 2 = 4 executions, each with SELECT's
		// two rows.
		assertTest(aResults, "Query 1", 4, 2);
		assertTest(aResults, "Query 2", 2, 1);
	}

	@Test
	public void queryCorrectness() throws Exception {
		File aDir = Files.createTempDir();
		final File aQueries = new File(aDir, "queries");
		write(aQueries, "q1.sparql", SELECT);
		write(aQueries, "q2.sparql", ASK);
		// a row that the results repeat
		write(aQueries, "q3.sparql", "SELECT ?p WHERE { ?s ?p ?o }");
		final File aResults = new File(aDir, "results");
		write(aResults, "q1.srx",
		      "<?xml version='1.0'?>\n<sparql xmlns='http://www.w3.org/2005/sparql-results#'>\n" +
		      "<head><variable name='s'/><variable name='o'/></head>\n<results>\n" +
		      "<result><binding name='s'><uri>urn:t:a</uri></binding><binding name='o'><uri>urn:t:b</uri></binding></result>\n" +
		      "<result><binding name='s'><uri>urn:t:b</uri></binding><binding name='o'><uri>urn:t:c</uri></binding></result>\n" +
		      "</results>\n</sparql>\n");
		// The expected result of an ASK query is the plain word true.
		write(aResults, "q2.srx", "true");
		write(aResults, "q3.srx",
		      "<?xml version='1.0'?>\n<sparql xmlns='http://www.w3.org/2005/sparql-results#'>\n" +
		      "<head><variable name='p'/></head>\n<results>\n" +
		      "<result><binding name='p'><uri>urn:t:p</uri></binding></result>\n" +
		      "<result><binding name='p'><uri>urn:t:p</uri></binding></result>\n" +
		      "<result><binding name='p'><uri>urn:t:q</uri></binding></result>\n" +
		      "</results>\n</sparql>\n");

		// The arguments are the connection URL, a glob for the queries and the directory of
		// expected results; each expected file shares its query's base name.
		String aOut = out(new Main() { public void run() throws Exception {
			QueryCorrectness.main(new String[] { url + "profdb", aQueries + "/*.sparql", aResults.getPath() });
		} });

		assertTrue(aOut, aOut.contains("Correct: true"));
		assertFalse(aOut, aOut.contains("Test failed"));

		// wrong expected results: a row the query does not give, and false; it ends with 1
		write(aResults, "q1.srx", Files.toString(new File(aResults, "q1.srx"), Charsets.UTF_8).replace("urn:t:c", "urn:t:x"));
		write(aResults, "q2.srx", "false");
		// A separate JVM is started so its exit status can be read; its classpath is surefire's
		// test classpath when that property is set, otherwise this JVM's.
		Process aProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
		                                      System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
		                                      QueryCorrectness.class.getName(), url + "profdb", aQueries + "/*.sparql", aResults.getPath())
			.redirectErrorStream(true).start();
		// The whole output is read before waitFor, so the child cannot block on a full output
		// pipe.
		aOut = new String(ByteStreams.toByteArray(aProcess.getInputStream()), Charsets.UTF_8);
		assertEquals(aOut, 1, aProcess.waitFor());
		assertTrue(aOut, aOut.contains("Correct: false") && aOut.contains("Test failed: q1") && aOut.contains("Test failed: q2"));
	}
}
