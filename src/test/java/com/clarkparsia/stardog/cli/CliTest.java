/*
 * Runs the stardog program and the console against one CliServer, which is started and stopped
 * around the tests. start also creates cdata from DATA, and the tests only read that database. The
 * local stardog helper appends the connection string and the admin login to the command words,
 * then adds the caller's arguments, and server.stardog requires exit 0. Tests that expect -1 call
 * CliServer.run directly. The console tests run the console class in a JVM of its own and give it
 * its commands as input.
 */
package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.cli.CliServer.Run;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * stardog ({@link CLI}) and the console: their commands against a server started by stardog-admin.
 */
public class CliTest {
	/**
	 * Three triples; the literal "hello world" is what search finds and export writes.
	 */
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"hello world\" .";

	/**
	 * order by ?s fixes the row order to :a then :b, which the exact table and CSV checks rely on.
	 */
	private static final String SELECT = "select ?s ?o where { ?s <urn:t:p> ?o } order by ?s";

	private static CliServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new CliServer();
		// cdata is read by queryFormats, export, search, explainAndConsistency, helpAndRules and
		// the console tests, and none of them changes it.
		server.admin("create", "-n", "cdata", "-e", CliServer.file("d.ttl", DATA).getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A stardog command on a database, as admin.
	 */
	private static String stardog(String theCmd, String theDb, String... theArgs) {
		// Splitting on spaces lets two-word commands such as "explain plan" be passed as one
		// string.
		String[] aCmd = theCmd.split(" ");
		// 6 slots hold -c, the URL, -u, admin, -p and admin; for "explain plan" with -q and a
		// query, the array has 2 + 6 + 2 = 10 slots.
		String[] aArgs = new String[aCmd.length + 6 + theArgs.length];
		System.arraycopy(aCmd, 0, aArgs, 0, aCmd.length);
		System.arraycopy(new String[] { "-c", server.db(theDb), "-u", "admin", "-p", "admin" }, 0, aArgs, aCmd.length, 6);
		System.arraycopy(theArgs, 0, aArgs, aCmd.length + 6, theArgs.length);
		return server.stardog(aArgs);
	}

	@Test
	public void addStatusRemove() throws Exception {
		server.admin("create", "-n", "cadd");
		File aFile = CliServer.file("d.ttl", DATA);
		// The three triples of DATA, reported with the file's path.
		assertEquals("Adding data from file: " + aFile.getPath() + "\nAdded 3 triples.\n", stardog("add", "cadd", aFile.getPath()));
		assertEquals("3\n", stardog("status", "cadd"));
		// Removing one triple given in N-Triples leaves 2.
		assertTrue(stardog("remove", "cadd", CliServer.file("r.nt", "<urn:t:a> <urn:t:p> <urn:t:b> .\n").getPath()).contains("Removed 1 triples.\n"));
		assertEquals("2\n", stardog("status", "cadd"));
		// --all empties the database without a file.
		stardog("remove", "cadd", "--all");
		assertEquals("0\n", stardog("status", "cadd"));
	}

	@Test
	public void queryFormats() throws Exception {
		String aText = stardog("query", "cdata", "-q", SELECT);
		// The text output first echoes the query between blank lines.
		assertTrue(aText, aText.startsWith("Executing query:\n\n" + SELECT + "\n\n"));
		// the table writes names with the namespaces of the database, here the one of the loaded file
		assertTrue(aText, aText.contains("| s  | o  |\n+----+----+\n| :a | :b |\n| :b | :c |\n"));
		assertTrue(aText, aText.contains("Query returned 2 results in "));
		// CSV writes plain IRIs under bare variable names.
		assertTrue(stardog("query", "cdata", "-f", "CSV", "-q", SELECT).endsWith("\n\ns,o\nurn:t:a,urn:t:b\nurn:t:b,urn:t:c\n"));
		// The format name is given in lower case here; TSV writes IRIs in angle brackets under
		// ?-prefixed names.
		assertTrue(stardog("query", "cdata", "-f", "tsv", "-q", SELECT).endsWith("\n\n?s\t?o\n<urn:t:a>\t<urn:t:b>\n<urn:t:b>\t<urn:t:c>\n"));
		assertTrue(stardog("query", "cdata", "-f", "JSON", "-q", SELECT).contains("\"value\": \"urn:t:c\""));
		// A construct query prints triples, not a table.
		String aGraph = stardog("query", "cdata", "-q", "construct { ?s <urn:t:r> ?o } where { ?s <urn:t:p> ?o }");
		assertTrue(aGraph, aGraph.contains("<urn:t:a> <urn:t:r> <urn:t:b> .\n"));
		assertTrue(stardog("query", "cdata", "-q", "ask { <urn:t:a> <urn:t:p> <urn:t:b> }").endsWith("Result: true\n"));
		// -b binds ?s to :b, so only the row of :b is left.
		assertTrue(stardog("query", "cdata", "-b", "s=<urn:t:b>", "-q", SELECT).contains("| :b | :c |\n+"));
		// An unknown format prints the supported list with exit 0, since stardog requires success.
		assertTrue(stardog("query", "cdata", "-f", "XML", "-q", SELECT).endsWith("Unknown format XML. Supported formats: SPARQL, JSON, TEXT, CSV, TSV, HTML\n"));
	}

	@Test
	public void export() throws Exception {
		// With no file, the export goes to the output, starting with the database's prefixes.
		assertTrue(stardog("export", "cdata").contains("@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"));
		File aFile = new File(Files.createTempDir(), "out.nt");
		// The file name ends in .nt and N-Triples is written; the message names only the file, not
		// its folder.
		assertEquals("Exported 3 triples in N-Triples format to out.nt.\n", stardog("export", "cdata", aFile.getPath()));
		assertTrue(Files.toString(aFile, Charsets.UTF_8).contains("<urn:t:c> <urn:t:q> \"hello world\" .\n"));
		File aRdf = new File(Files.createTempDir(), "out.data");
		// With an extension that names no format, -f RDFXML sets the format.
		assertEquals("Exported 3 triples in RDF/XML format to out.data.\n", stardog("export", "cdata", "-f", "RDFXML", aRdf.getPath()));
		// every name the help lists is taken, also those that are not the library's own
		assertEquals("Exported 3 triples in N-Quads format to out.data.\n", stardog("export", "cdata", "-f", "NQUADS", new File(Files.createTempDir(), "out.data").getPath()));
	}

	@Test
	public void search() throws Exception {
		String aHits = stardog("search", "cdata", "-q", "hello");
		// A header, a rule and then the first hit, at index 0.
		assertTrue(aHits, aHits.startsWith("Index\tScore\tHit\n====================\n0\t"));
		// csearch is created empty with the same -e as cdata, and the data is added afterwards, so
		// the hit must come from an add after creation.
		server.admin("create", "-n", "csearch", "-e");
		stardog("add", "csearch", CliServer.file("d.ttl", DATA).getPath());
		aHits = stardog("search", "csearch", "-q", "hello");
		assertTrue(aHits, aHits.startsWith("Index\tScore\tHit\n====================\n0\t"));
	}

	@Test
	public void explainAndConsistency() throws Exception {
		// The helper splits "explain plan" into two command words.
		String aPlan = stardog("explain plan", "cdata", "-q", SELECT);
		assertTrue(aPlan, aPlan.contains("The query plan:\n") && aPlan.contains("Scan(subject='s', predicate='urn:t:p', object='o')"));
		// a long query, here one of many prefixes over many lines, is explained as a short one
		StringBuilder aPrefixes = new StringBuilder();
		// 400 prefix lines, one per line, make the query long without changing its pattern, so the
		// plan must show the same scan.
		for (int i = 0; i < 400; i++) {
			aPrefixes.append("prefix p").append(i).append(": <urn:t:p").append(i).append("/>\n");
		}
		aPlan = stardog("explain plan", "cdata", "-q", aPrefixes + SELECT);
		assertTrue(aPlan, aPlan.contains("The query plan:\n") && aPlan.contains("Scan(subject='s', predicate='urn:t:p', object='o')"));
		server.admin("create", "-n", "creason", CliServer.file("s.ttl", "@prefix : <urn:t:> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . :A rdfs:subClassOf :B . :x a :A .").getPath());
		// reasoning=RDFS is added to the connection string, which the helper cannot do, so
		// server.stardog is called directly. x type B follows from x type A and A subClassOf B.
		String aExplain = server.stardog("explain", "inference", "-c", server.db("creason") + ";reasoning=RDFS", "-u", "admin", "-p", "admin",
		                                 CliServer.file("i.nt", "<urn:t:x> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:t:B> .\n").getPath());
		assertTrue(aExplain, aExplain.startsWith("Statement to be explained: \n") && aExplain.contains("\nExplanation: \n")
		                     && aExplain.contains("ClassAssertion(<urn:t:A> <urn:t:x>)"));
		// :y is not in the data, so the statement is not inferred and nothing is explained.
		aExplain = server.stardog("explain", "inference", "-c", server.db("creason") + ";reasoning=RDFS", "-u", "admin", "-p", "admin",
		                          CliServer.file("n.nt", "<urn:t:y> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <urn:t:B> .\n").getPath());
		assertTrue(aExplain, aExplain.endsWith("The statement is not inferred by the database, so there is nothing to explain.\n"));
		// A consistency check with QL reasoning on the same database.
		assertEquals("Consistent: true\n", server.stardog("consistency", "-c", server.db("creason") + ";reasoning=QL", "-u", "admin", "-p", "admin"));
	}

	@Test
	public void namespaces() throws Exception {
		server.admin("create", "-n", "cns");
		assertTrue(stardog("namespace add", "cns", "--prefix", "ex", "--uri", "urn:t:").endsWith("\nAdded the namespace with prefix ex.\n"));
		assertTrue(stardog("namespace list", "cns").contains("| ex     | urn:t:                                      |\n"));
		assertTrue(stardog("namespace remove", "cns", "--prefix", "ex").endsWith("\nRemoved the namespace with prefix ex.\n"));
		// A second remove of the same prefix reports that there is no such prefix, still with exit
		// 0.
		assertTrue(stardog("namespace remove", "cns", "--prefix", "ex").endsWith("Could not remove the namespace with prefix ex: no such prefix.\n"));
	}

	@Test
	public void passwd() throws Exception {
		server.admin("user", "add", "-n", "cuser");
		// The first change gives no -u or -p. The second logs in as cuser with cpass and sets
		// cpass2.
		assertEquals("Changed the password of user cuser.\n", server.stardog(server.withServer("passwd", "-n", "cuser", "-N", "cpass")));
		assertEquals("Changed the password of user cuser.\n", server.stardog(server.withServer("passwd", "-u", "cuser", "-p", "cpass", "-N", "cpass2")));
		// a password prompt needs a console, which tests have not
		Run aRun = CliServer.run(server.mStardog, server.withServer("passwd", "-u", "cuser", "-p", "cpass2"));
		assertEquals(-1, aRun.mResult);
		assertEquals("Cannot prompt for a password without a console: give it with -p or --passwd.\n", aRun.mOut);
	}

	@Test
	public void helpAndRules() throws Exception {
		String aHelp = server.stardog("help");
		assertTrue(aHelp, aHelp.contains("Type stardog [subcommand] [args]'\n") && aHelp.contains("\texplain plan\n\texport\n"));
		assertTrue(server.stardog("help", "explain").contains("Following commands match 'explain':\n\texplain "));
		assertTrue(server.stardog("help", "query").startsWith("Usage: query [options] [file]\nExecutes query against specified database; prints query results on STDOUT.\n"));

		// With no -c the option check fails before anything is run.
		Run aRun = CliServer.run(server.mStardog, "query", "-q", SELECT);
		assertEquals(-1, aRun.mResult);
		assertEquals("Invalid or missing options:\nOption is mandatory: --connection -c value\nType 'help query' for usage information\n", aRun.mOut);
		aRun = CliServer.run(server.mStardog, "explain", "frob");
		assertEquals("Unknown command 'explain frob'\nType 'help' for usage information.\n", aRun.mOut);
		// A bare database name is rejected because it has no protocol.
		aRun = CliServer.run(server.mStardog, "status", "-c", "cdata");
		assertEquals("The connection string must start with a protocol, for example snarl://local/cdata\n", aRun.mOut);
		aRun = CliServer.run(server.mStardog, "status", "-c", server.db("cdata"), "-u", "admin", "-p", "wrong");
		assertEquals("Authentication failed: wrong user name or password.\n", aRun.mOut);
	}

	/**
	 * The console as users run it, reading its commands from its input.
	 */
	@Test
	public void console() throws Exception {
		// The input connects, runs status and two queries, disconnects, runs status again, gives
		// an unknown command and quits; the second query's binding is quoted inside the console
		// line.
		Run aRun = CliServer.runProgram("connect -c " + server.db("cdata") + " -u admin -p admin\nstatus\nquery -q \"ask { ?s ?p ?o }\"\nquery -b \"s=<urn:t:b>\" -q \"" + SELECT + "\"\ndisconnect\nstatus\nfrob\nquit\n",
		                                "com.clarkparsia.stardog.cli.console.StardogConsole");
		// The console ends with 0 even though two of its commands failed.
		assertEquals(aRun.mOut, 0, aRun.mResult);
		assertTrue(aRun.mOut, aRun.mOut.contains("Successfully connected to " + server.db("cdata") + "\n"));
		assertTrue(aRun.mOut, aRun.mOut.contains("status\n3\n"));
		assertTrue(aRun.mOut, aRun.mOut.contains("Result: true\n"));
		// a quoted binding binds as the unquoted one: the one row of :b
		assertTrue(aRun.mOut, aRun.mOut.contains("| s  | o  |\n+----+----+\n| :b | :c |\n+"));
		assertTrue(aRun.mOut, aRun.mOut.contains("Successfully closed the connection\n"));
		// The prompt "> " precedes the echoed command; with no connection, status lacks -c.
		assertTrue(aRun.mOut, aRun.mOut.contains("> status\nInvalid or missing options:\nOption is mandatory: --connection -c value\n"));
		assertTrue(aRun.mOut, aRun.mOut.contains("Unknown command 'frob'\n"));
		assertTrue(aRun.mOut, aRun.mOut.contains("Quitting Stardog console\n"));
	}

	/**
	 * An admin command in a console logged in to a server runs on that login, also when it takes -s (here: super user).
	 */
	@Test
	public void consoleAdminOnLogin() throws Exception {
		// The console connects to the server URL with no database, then adds a user with -s.
		Run aRun = CliServer.runProgram("connect -c " + server.mUrl + " -u admin -p admin\nuser add -n cconsole -s\nquit\n",
		                                "com.clarkparsia.stardog.cli.console.StardogConsole");
		assertTrue(aRun.mOut, aRun.mOut.contains("Added the user cconsole.\n"));
		String aUsers = server.admin("user", "list", "-A");
		// The row of cconsole shows true, so the -s given in the console took effect.
		assertTrue(aUsers, aUsers.matches("(?s).*\\| cconsole +\\| true +\\|.*"));
	}
}
