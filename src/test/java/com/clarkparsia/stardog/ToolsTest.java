package com.clarkparsia.stardog;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.snarl.server.SNARLServerFactory;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.google.common.collect.Sets;
import edu.lehigh.swat.bench.uba.Generator;
import edu.lehigh.swat.bench.uba.RDFHandlerWriter;
import info.aduna.io.FileUtil;
import org.junit.Assume;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.RDFHandlerWrapper;
import org.openrdf.rio.helpers.StatementCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tools of this package, each run through its main on input the test makes, checking what it prints.
 */
public class ToolsTest {
	/**
	 * The schema the tools read from a fixed path under the working directory: 13 statements.
	 */
	public static final String LUBM_SCHEMA = "<?xml version=\"1.0\"?>\n"
		+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\""
		+ " xmlns:owl=\"http://www.w3.org/2002/07/owl#\" xml:base=\"http://swat.cse.lehigh.edu/onto/univ-bench.owl\">\n"
		+ "<owl:Class rdf:ID=\"Person\"/>\n"
		+ "<owl:Class rdf:ID=\"Student\"><rdfs:subClassOf rdf:resource=\"#Person\"/></owl:Class>\n"
		+ "<owl:Class rdf:ID=\"Faculty\"><rdfs:subClassOf rdf:resource=\"#Person\"/></owl:Class>\n"
		+ "<owl:Class rdf:ID=\"Organization\"/>\n"
		+ "<owl:Class rdf:ID=\"University\"><rdfs:subClassOf rdf:resource=\"#Organization\"/></owl:Class>\n"
		+ "<owl:ObjectProperty rdf:ID=\"memberOf\"><rdfs:domain rdf:resource=\"#Person\"/><rdfs:range rdf:resource=\"#Organization\"/></owl:ObjectProperty>\n"
		+ "<owl:ObjectProperty rdf:ID=\"worksFor\"><rdfs:subPropertyOf rdf:resource=\"#memberOf\"/></owl:ObjectProperty>\n"
		+ "</rdf:RDF>\n";

	public static final String LUBM_SCHEMA_PATH = "test/data/eval/lubm/lubmSchema.owl";

	public interface Main {
		void run() throws Exception;
	}

	/**
	 * Runs the job and returns what it printed to System.out.
	 */
	public static String out(Main theMain) throws Exception {
		PrintStream aOld = System.out;
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			theMain.run();
		}
		finally {
			System.out.flush();
			System.setOut(aOld);
		}
		aOld.print(aBytes);
		return aBytes.toString();
	}

	/**
	 * Runs the job and returns what it printed to System.err.
	 */
	public static String err(Main theMain) throws Exception {
		PrintStream aOld = System.err;
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(aBytes, true));
		try {
			theMain.run();
		}
		finally {
			System.setErr(aOld);
		}
		aOld.print(aBytes);
		return aBytes.toString();
	}

	/**
	 * Runs the job with the file at the given path under the working directory, where a tool reads it, and
	 * removes the folder made for it afterwards.
	 */
	public static void withWorkingFile(String thePath, String theContent, Main theMain) throws Exception {
		File aFile = new File(thePath);
		File aTop = new File(thePath.substring(0, thePath.indexOf('/')));
		boolean aMade = !aTop.exists();
		aFile.getParentFile().mkdirs();
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(theContent);
		aWriter.close();
		try {
			theMain.run();
		}
		finally {
			if (aMade) {
				FileUtil.deltree(aTop);
			}
			else {
				aFile.delete();
			}
		}
	}

	/**
	 * Runs the tool in a JVM of its own for the given seconds, for a tool that runs until it fails or far longer than
	 * a test: it must still be running then. Returns what it printed to System.out and System.err.
	 */
	public static String runFor(int theSeconds, Class<?> theMain, String... theArgs) throws Exception {
		File aOut = File.createTempFile("tools", ".out");
		aOut.deleteOnExit();
		String aClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> aCommand = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", aClassPath, theMain.getName()));
		aCommand.addAll(Arrays.asList(theArgs));
		Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).redirectOutput(aOut).start();
		try {
			Thread.sleep(theSeconds * 1000L);
			assertTrue(new String(Files.readAllBytes(aOut.toPath())), aProcess.isAlive());
		}
		finally {
			aProcess.destroy();
			aProcess.waitFor();
		}
		return new String(Files.readAllBytes(aOut.toPath()));
	}

	public static File file(String theData, String theSuffix) throws Exception {
		File aFile = File.createTempFile("tools", theSuffix);
		aFile.deleteOnExit();
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(theData);
		aWriter.close();
		return aFile;
	}

	/**
	 * A new RDF/XML file of the Turtle data, for the tools that read RDF/XML.
	 */
	public static File rdfXml(String theTurtle) throws Exception {
		File aFile = file("", ".rdf");
		OutputStream aOut = new FileOutputStream(aFile);
		RDFParser aParser = Rio.createParser(RDFFormat.TURTLE);
		aParser.setRDFHandler(Rio.createWriter(RDFFormat.RDFXML, aOut));
		aParser.parse(new StringReader(theTurtle), "urn:base");
		aOut.close();
		return aFile;
	}

	/**
	 * Writes one generated LUBM university a file, universityN.owl in RDF/XML, into a new folder.
	 *
	 * @return the distinct statements of all files
	 */
	public static Set<Statement> universities(File theDir, int theCount) throws Exception {
		theDir.mkdirs();
		Set<Statement> aAll = Sets.newHashSet();
		for (int i = 0; i < theCount; i++) {
			OutputStream aOut = new FileOutputStream(new File(theDir, "university" + i + ".owl"));
			Generator aGenerator = new Generator();
			aGenerator.out = new PrintStream(new ByteArrayOutputStream());
			aGenerator.start(1, 1, i, 0, new RDFHandlerWriter(aGenerator, new RDFHandlerWrapper(Rio.createWriter(RDFFormat.RDFXML, aOut), new StatementCollector(aAll))));
			aOut.close();
		}
		return aAll;
	}

	static File tempDir() throws Exception {
		File aDir = File.createTempFile("tools", "");
		aDir.delete();
		aDir.mkdirs();
		return aDir;
	}

	static StardogDBMS admin() throws Exception {
		StardogDBMS.startEmbeddedServer();
		return StardogDBMS.toEmbeddedServer().credentials("admin", "admin".toCharArray()).login();
	}

	/**
	 * The size of the database, read as the super user.
	 */
	static long size(String theDb) throws Exception {
		StardogDBMS.startEmbeddedServer();
		Connection aConn = ConnectionConfiguration.to(theDb).url(StardogDBMS.EMBEDDED_SERVER_URL).credentials("admin", "admin").connect();
		try {
			return aConn.size();
		}
		finally {
			aConn.close();
		}
	}

	public static long number(String theOut, String theRegex) {
		Matcher aMatcher = Pattern.compile(theRegex).matcher(theOut);
		assertTrue(theRegex + " in " + theOut, aMatcher.find());
		return Long.parseLong(aMatcher.group(1).replace(",", ""));
	}

	@Test
	public void classLoaderProblemExample() throws Exception {
		StardogDBMS aDbms = admin();
		aDbms.memory("toolclpe").create();
		aDbms.logout();
		// the example starts the embedded server it logs in to
		StardogDBMS.stopEmbeddedServer();

		String aOut = out(new Main() { public void run() throws Exception { ClassLoaderProblemExample.main(new String[0]); } });
		assertTrue(aOut, aOut.startsWith(DatabaseOptions.ICV_ACTIVE_GRAPHS.getDefaultValue().toString()));
		assertTrue(aOut, aOut.contains("Database list: [") && aOut.contains("toolclpe"));
	}

	/**
	 * Each file goes into the named graph of its file URI and the schema, read from its fixed path, into urn:schema;
	 * the tool connects to the SNARL server at its fixed URL, the default port.
	 */
	@Test
	public void createWithContexts() throws Exception {
		Assume.assumeTrue("the default SNARL port is free", portFree(Protocol.DEFAULT_PORT));
		final File aA = file("<urn:t:a> <urn:t:p> <urn:t:b> . <urn:t:b> <urn:t:p> <urn:t:c> .", ".ttl");
		final File aB = file("<urn:t:a> <urn:t:q> \"x\" .", ".ttl");
		final Server aServer = Stardog.getInjected(SNARLServerFactory.class).createServer(Protocol.DEFAULT_PORT, false);
		aServer.start();
		final String[] aOut = new String[1];
		try {
			withWorkingFile(LUBM_SCHEMA_PATH, LUBM_SCHEMA, new Main() { public void run() throws Exception {
				aOut[0] = out(new Main() { public void run() throws Exception {
					CreateWithContexts.main(new String[] { "toolctx", aA.getPath(), aB.getPath() });
				} });
			} });
		}
		finally {
			aServer.stop();
		}

		assertEquals(16, number(aOut[0], "Loading (\\d+) triples finished"));
		Connection aConn = ConnectionConfiguration.to("toolctx").url(StardogDBMS.EMBEDDED_SERVER_URL).credentials("admin", "admin").connect();
		try {
			assertEquals(2, aConn.get().context(new URIImpl(aA.toURI().toString())).graph().size());
			assertEquals(1, aConn.get().context(new URIImpl(aB.toURI().toString())).graph().size());
			assertEquals(13, aConn.get().context(new URIImpl("urn:schema")).graph().size());
		}
		finally {
			aConn.close();
		}
	}

	static boolean portFree(int thePort) {
		try {
			new ServerSocket(thePort).close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * The university files are read from ../datasets/lubm/, outside the working directory, so there are none: the
	 * database holds the schema alone, in its own context.
	 */
	@Test
	public void createLUBMWithContexts() throws Exception {
		final String[] aOut = new String[1];
		withWorkingFile(LUBM_SCHEMA_PATH, LUBM_SCHEMA, new Main() { public void run() throws Exception {
			aOut[0] = out(new Main() { public void run() throws Exception { CreateLUBMWithContexts.main(new String[0]); } });
		} });
		assertTrue(aOut[0], aOut[0].contains("Files (1): [" + LUBM_SCHEMA_PATH + "]"));
		assertTrue(aOut[0], aOut[0].contains("Loading 13 triples into 1 contexts"));
	}

	/**
	 * The first file is loaded alone, then ten threads add the others, and now and then one again; the tool returns
	 * once the threads are started.
	 */
	@Test
	public void testAddConcurrent() throws Exception {
		File aDir = tempDir();
		Set<Statement> aAll = universities(aDir, 4);

		String aOut = out(new Main() { public void run() throws Exception {
			TestAddConcurrent.main(new String[] { "tooladdconc", aDir.getPath() });
		} });
		assertTrue(aOut, aOut.contains("Files: 4"));

		// waits for the tool's threads, until none is left
		boolean aRunning = true;
		while (aRunning) {
			aRunning = false;
			for (Thread aThread : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement aFrame : aThread.getStackTrace()) {
					if (aFrame.getClassName().startsWith(TestAddConcurrent.class.getName() + "$")) {
						aThread.join();
						aRunning = true;
						break;
					}
				}
			}
		}
		assertEquals(aAll.size(), size("tooladdconc"));
		FileUtil.deltree(aDir);
	}

	@Test
	public void testAddPerformance() throws Exception {
		File aDir = tempDir();
		Set<Statement> aAll = universities(aDir, 3);

		String aOut = out(new Main() { public void run() throws Exception {
			TestAddPerformance.main(new String[] { StardogDBMS.EMBEDDED_SERVER_URL, "tooladdperf", "3", aDir.getPath() });
		} });
		// a row a commit of one file each
		Matcher aRows = Pattern.compile("(?m)^ [0-9] ").matcher(aOut);
		int aCount = 0;
		while (aRows.find()) {
			aCount++;
		}
		assertEquals(3, aCount);
		assertEquals(aAll.size(), number(aOut, "Loading (\\d+) triples finished"));
		assertEquals(aAll.size(), size("tooladdperf"));
		FileUtil.deltree(aDir);
	}

	/**
	 * More commits than files: a file a commit, and the commits past the files add nothing.
	 */
	@Test
	public void testAddPerformanceMoreCommitsThanFiles() throws Exception {
		File aDir = tempDir();
		Set<Statement> aAll = universities(aDir, 2);

		String aOut = out(new Main() { public void run() throws Exception {
			TestAddPerformance.main(new String[] { StardogDBMS.EMBEDDED_SERVER_URL, "tooladdperf3", "3", aDir.getPath() });
		} });
		assertEquals(aAll.size(), number(aOut, "Loading (\\d+) triples finished"));
		FileUtil.deltree(aDir);
	}

	/**
	 * Each cache gets one entry a lookup of a new random key: the count limited one holds up to a million.
	 */
	@Test
	public void testCachePerformance() throws Exception {
		String aErr = err(new Main() { public void run() throws Exception { TestCachePerformance.main(new String[0]); } });
		for (String aName : new String[] { "CountLimitedBenchmark", "GetAndPutBenchmark", "CallBenchmark", "LoadBenchmark" }) {
			assertTrue(aErr, Pattern.compile("Finished Size: 1000 Time: \\d+ Name: " + aName).matcher(aErr).find());
			assertTrue(aErr, Pattern.compile("Finished Size: 100000 Time: \\d+ Name: " + aName).matcher(aErr).find());
		}
	}
}
