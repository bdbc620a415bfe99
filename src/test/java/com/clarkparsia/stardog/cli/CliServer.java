package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.StardogModules;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.inject.Guice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A Stardog server for the command line tests: a program of its own, started as users start it
 * ({@code stardog-admin --home=DIR server start --snarl P --http Q}) on a new home, behind the test
 * licence of the test classpath, and stopped with {@code server stop}. It is a process of its own
 * because {@code server stop} ends the process of the server and a home takes one kernel only.
 * The commands themselves run in this JVM, through the {@code execute} that the programs' {@code main} calls.
 */
final class CliServer {
	final int mSnarlPort = freePort();

	final int mHttpPort = freePort();

	final String mUrl = "snarl://127.0.0.1:" + mSnarlPort;

	/**
	 * The two programs as their main builds them.
	 */
	final CLI mStardog = Guice.createInjector(StardogModules.all()).getInstance(CLI.class);

	final com.clarkparsia.stardog.cli.admin.CLI mAdmin = Guice.createInjector(StardogModules.all()).getInstance(com.clarkparsia.stardog.cli.admin.CLI.class);

	private final Process mProcess;

	private final File mServerOut = File.createTempFile("server", ".out");

	CliServer() throws Exception {
		this(Files.createTempDir());
	}

	/**
	 * A server on the given home, e.g. the home of a server stopped before.
	 */
	CliServer(File theHome) throws Exception {
		mProcess = program("com.clarkparsia.stardog.cli.admin.CLI", "--home=" + theHome, "server", "start",
		                   "--snarl", String.valueOf(mSnarlPort), "--http", String.valueOf(mHttpPort)).redirectOutput(mServerOut).start();
		// the server ends with this JVM even when a test does not get to stop it
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				mProcess.destroy();
			}
		});
		String aOut = "";
		for (int i = 0; i < 1200 && !aOut.contains("listening on all interfaces") && mProcess.isAlive(); i++) {
			Thread.sleep(100);
			aOut = Files.toString(mServerOut, Charsets.UTF_8);
		}
		assertTrue("server did not start:\n" + aOut, aOut.contains("SNARL & HTTP servers listening on all interfaces"));
		assertTrue(aOut, aOut.contains("SNARL server running on snarl://localhost:" + mSnarlPort));
		assertTrue(aOut, aOut.contains("HTTP server running on http://localhost:" + mHttpPort));
	}

	/**
	 * Stops the server with {@code server stop}; its process ends with 0.
	 */
	void stop() throws Exception {
		try {
			assertEquals("Stardog Server successfully received the shutdown request.\n", admin("server", "stop", "-p", "admin"));
			assertTrue(mProcess.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, mProcess.exitValue());
		}
		finally {
			mProcess.destroy();
		}
	}

	/**
	 * What a stardog-admin command prints, run against this server; the command must succeed.
	 */
	String admin(String... theArgs) {
		return ok(mAdmin, withServer(theArgs));
	}

	/**
	 * What a stardog command prints; the command must succeed.
	 */
	String stardog(String... theArgs) {
		return ok(mStardog, theArgs);
	}

	/**
	 * The connection string of a database of this server.
	 */
	String db(String theName) {
		return mUrl + "/" + theName;
	}

	String[] withServer(String... theArgs) {
		List<String> aArgs = new ArrayList<String>(Arrays.asList(theArgs));
		aArgs.addAll(Arrays.asList("--server", mUrl));
		return aArgs.toArray(new String[aArgs.size()]);
	}

	static String ok(CLIBase theCli, String... theArgs) {
		Run aRun = run(theCli, theArgs);
		assertEquals(Arrays.toString(theArgs) + " printed:\n" + aRun.mOut, 0, aRun.mResult);
		return aRun.mOut;
	}

	/**
	 * Runs a command through the program's execute, capturing what it prints.
	 */
	static Run run(CLIBase theCli, String... theArgs) {
		PrintStream aOut = System.out;
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			int aResult = theCli.execute(theArgs);
			System.out.flush();
			return new Run(aResult, new String(aBytes.toByteArray(), Charsets.UTF_8).replace("\r\n", "\n"));
		}
		finally {
			System.setOut(aOut);
		}
	}

	static final class Run {
		final int mResult;

		final String mOut;

		Run(int theResult, String theOut) {
			mResult = theResult;
			mOut = theOut;
		}
	}

	/**
	 * One of the programs in a JVM of its own on the test classpath, its output merged.
	 */
	static ProcessBuilder program(String theMain, String... theArgs) {
		List<String> aCmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
		                                                        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), theMain));
		aCmd.addAll(Arrays.asList(theArgs));
		return new ProcessBuilder(aCmd).redirectErrorStream(true);
	}

	/**
	 * Runs a program to its end, giving it the input, and returns its exit value and output.
	 */
	static Run runProgram(String theInput, String theMain, String... theArgs) throws Exception {
		Process aProcess = program(theMain, theArgs).start();
		aProcess.getOutputStream().write(theInput.getBytes(Charsets.UTF_8));
		aProcess.getOutputStream().close();
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		com.google.common.io.ByteStreams.copy(aProcess.getInputStream(), aOut);
		if (!aProcess.waitFor(120, TimeUnit.SECONDS)) {
			aProcess.destroy();
			fail("did not end: " + aOut);
		}
		return new Run(aProcess.exitValue(), new String(aOut.toByteArray(), Charsets.UTF_8));
	}

	static int freePort() {
		try {
			ServerSocket aSocket = new ServerSocket(0);
			int aPort = aSocket.getLocalPort();
			aSocket.close();
			return aPort;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static File file(String theName, String theData) throws Exception {
		File aFile = new File(Files.createTempDir(), theName);
		Files.write(theData, aFile, Charsets.UTF_8);
		return aFile;
	}
}
