/*
 * Runs stardog-admin commands end to end against one CliServer, which is started before the tests
 * and stopped after them. Each command runs in this JVM, and the tests assert on its printed text
 * and exit value. admin() adds this server's --server option and requires exit 0. fails() passes
 * the arguments unchanged and requires -1, so a failure that must come from the server needs
 * server.withServer around its arguments. The tests share the server, so each uses database, user
 * and role names of its own. restart, serverStartLogOnFailedStart and home start JVMs of their
 * own.
 */
package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.StardogModules;
import com.clarkparsia.stardog.cli.CliServer.Run;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.util.Modules;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * stardog-admin ({@link com.clarkparsia.stardog.cli.admin.CLI}): its commands against a server started
 * by its own {@code server start}, and the rules it checks.
 */
public class AdminCliTest {
	/**
	 * Three triples in Turtle; the status checks that print 3 count these.
	 */
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/**
	 * Shared by every test of the class. It is set by start and ended by stop.
	 */
	private static CliServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The constructor waits until the server's output reports both listeners, so no test runs
		// before the server answers.
		server = new CliServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		// stop asserts the shutdown message and exit value 0, so a server that does not shut down
		// cleanly fails the class.
		server.stop();
	}

	private static String admin(String... theArgs) {
		// The arguments get --server with this server's URL, and the run must end with 0.
		return server.admin(theArgs);
	}

	/**
	 * Unlike admin, this adds no --server, so option and command errors can be checked before any
	 * connection is made.
	 */
	private static Run fails(String... theArgs) {
		Run aRun = CliServer.run(server.mAdmin, theArgs);
		// The printed text is the assertion message, so a wrong exit value shows what the command
		// said.
		assertEquals(aRun.mOut, -1, aRun.mResult);
		return aRun;
	}

	@Test
	public void createListDrop() throws Exception {
		// -t D makes a disk database loaded from a file holding DATA.
		assertTrue(admin("create", "-n", "acreate", "-t", "D", CliServer.file("d.ttl", DATA).getPath()).contains("Successfully created database acreate."));
		// A memory database (-t M), created empty.
		assertTrue(admin("create", "-n", "acreatem", "-t", "M").contains("Successfully created database acreatem."));
		String aList = admin("list");
		// Each name is matched with its leading bar and trailing space, so "| acreate " does not
		// match inside "| acreatem ".
		assertTrue(aList, aList.contains("| acreate ") && aList.contains("| acreatem ") && aList.contains("| Databases"));
		assertEquals("Dropped the database acreatem.\n", admin("drop", "-n", "acreatem"));
		assertFalse(admin("list").contains("acreatem"));
		// status through the stardog program prints the triple count, which is 3 here from DATA.
		assertEquals("3\n", server.stardog("status", "-c", server.db("acreate"), "-u", "admin", "-p", "admin"));
		// several options in one value, as help create shows, and in separate words
		admin("create", "-n", "acreateo", "-o", "icv.enabled=true search.enabled=true", "reasoning.punning.enabled=true");
		// (?s) lets .* span lines. The regex requires the rows in this order, with the option
		// given in the same word as icv.enabled and the one given as a separate word both set.
		assertTrue(admin("metadata", "get", "-n", "acreateo").matches("(?s).*\\| icv.enabled +\\| true +\\|.*\\| reasoning.punning.enabled +\\| true +\\|.*\\| search.enabled +\\| true +\\|.*"));
	}

	/**
	 * A disk database outlives its server: a server started again on the same home serves it with its data.
	 */
	@Test
	public void restart() throws Exception {
		// Both servers use this home, so the second one sees what the first one wrote.
		File aHome = Files.createTempDir();
		CliServer aServer = new CliServer(aHome);
		aServer.admin("create", "-n", "arestart", "-t", "D", CliServer.file("d.ttl", DATA).getPath());
		// The first server must end before the second starts on this home, since a home takes one
		// kernel.
		aServer.stop();
		aServer = new CliServer(aHome);
		// The finally block stops the second server even when the count is wrong.
		try {
			assertEquals("3\n", aServer.stardog("status", "-c", aServer.db("arestart"), "-u", "admin", "-p", "admin"));
		}
		finally {
			aServer.stop();
		}
	}

	@Test
	public void offlineOnlineOptimize() throws Exception {
		admin("create", "-n", "aonline");
		assertEquals("The database aonline is offline.\n", admin("offline", "-n", "aonline", "--nowait"));
		// Only checks that optimize prints something for the offline database.
		assertFalse(admin("optimize", "-n", "aonline").isEmpty());
		// While the database is offline, the online flag reads false.
		assertTrue(admin("metadata", "get", "-n", "aonline", "-o", "database.online").matches("(?s).*\\| database.online +\\| false +\\|.*"));
		assertEquals("The database aonline is online.\n", admin("online", "-n", "aonline"));
		assertTrue(admin("metadata", "get", "-n", "aonline", "-o", "database.online").matches("(?s).*\\| database.online +\\| true +\\|.*"));
		// The conflict is reported with exit value 0, since admin requires success.
		assertEquals("Choose either the normal or the fast mode, not both.\n", admin("offline", "-n", "aonline", "--wait", "--nowait"));
	}

	@Test
	public void copyAndMigrate() throws Exception {
		admin("create", "-n", "acopy", CliServer.file("d.ttl", DATA).getPath());
		// The database is taken offline before copy and migrate run on it.
		admin("offline", "-n", "acopy");
		assertEquals("Copied the database acopy to acopy2.\n", admin("copy", "-n", "acopy", "--newname", "acopy2"));
		assertTrue(admin("list").contains("| acopy2 "));
		assertEquals("Migrated the database acopy.\n", admin("migrate", "-n", "acopy"));
		// --server is added so the error for the missing database comes from the server and not
		// from option parsing.
		assertEquals("The database nosuchdb does not exist.\n", fails(server.withServer("migrate", "-n", "nosuchdb")).mOut);
	}

	@Test
	public void metadataGetSet() throws Exception {
		admin("create", "-n", "ameta");
		admin("offline", "-n", "ameta");
		// -o takes several key=value words, set here while the database is offline.
		admin("metadata", "set", "-n", "ameta", "-o", "icv.enabled=true", "search.enabled=true");
		// get takes several keys; database.name reports the database's own name.
		String aGet = admin("metadata", "get", "-n", "ameta", "-o", "icv.enabled", "search.enabled", "database.name");
		assertTrue(aGet, aGet.matches("(?s).*\\| icv.enabled +\\| true +\\|.*\\| search.enabled +\\| true +\\|.*"));
		assertTrue(aGet, aGet.matches("(?s).*\\| database.name +\\| ameta +\\|.*"));
		// the deprecated name warns and runs the command
		assertTrue(admin("get", "-n", "ameta").startsWith("WARNING: Command 'get' is deprecated, use 'metadata get' instead\n"));
		// A key without =value is rejected with -1 before anything is set.
		assertEquals("Invalid option argument: icv.enabled\n", fails(server.withServer("metadata", "set", "-n", "ameta", "-o", "icv.enabled")).mOut);
	}

	@Test
	public void users() throws Exception {
		assertEquals("Added the user auser.\n", admin("user", "add", "-n", "auser"));
		// A second add of the same name fails with -1.
		assertEquals("The user auser already exists.\n", fails(server.withServer("user", "add", "-n", "auser")).mOut);
		// -N sets the password that the status call below logs in with.
		assertEquals("Changed the password of user auser.\n", admin("passwd", "-n", "auser", "-N", "apass"));
		admin("create", "-n", "auserdb");
		assertEquals("Permission granted.\n", admin("user", "grant", "-n", "auser", "-a", "read", "-o", "db:auserdb"));
		// The third column of the permission table is a flag string; -R---- is read.
		assertTrue(admin("user", "permission", "-n", "auser").matches("(?s).*\\| db +\\| auserdb +\\| -R---- .*"));
		assertTrue(admin("user", "list").contains("auser"));
		// auser can read with its new password; the count is 0 because auserdb was created empty.
		assertEquals("0\n", server.stardog("status", "-c", server.db("auserdb"), "-u", "auser", "-p", "apass"));
		assertEquals("Permission revoked.\n", admin("user", "revoke", "-n", "auser", "-a", "read", "-o", "db:auserdb"));
		// After the revoke, auser has no row for auserdb.
		assertFalse(admin("user", "permission", "-n", "auser").matches("(?s).*\\| db +\\| auserdb .*"));
		// a revoke takes what its grant gave: the read on the database's metadata, of the user and of its role
		fails(server.withServer("metadata", "get", "-n", "auserdb", "-u", "auser", "-p", "apass"));
		// The same grant and revoke, now through a role assigned to auser, must also leave auser
		// unable to read the metadata.
		admin("role", "add", "-n", "arole0");
		assertEquals("Updated the user auser.\n", admin("user", "edit", "-n", "auser", "-R", "arole0"));
		admin("role", "grant", "-n", "arole0", "-a", "read", "-o", "db:auserdb");
		admin("role", "revoke", "-n", "arole0", "-a", "read", "-o", "db:auserdb");
		fails(server.withServer("metadata", "get", "-n", "auserdb", "-u", "auser", "-p", "apass"));
		// An edit with nothing to change prints the hint and still ends with 0.
		assertEquals("Nothing to change for user auser: give --roles or --enabled.\n", admin("user", "edit", "-n", "auser"));
		assertEquals("Dropped the user auser.\n", admin("user", "drop", "-n", "auser"));
		assertFalse(admin("user", "list").contains("auser"));
	}

	@Test
	public void roles() throws Exception {
		admin("create", "-n", "arole_db");
		assertEquals("Added the role arole.\n", admin("role", "add", "-n", "arole"));
		assertTrue(admin("role", "list").contains("arole"));
		assertEquals("Permission granted.\n", admin("role", "grant", "-n", "arole", "-a", "write", "-o", "db:arole_db"));
		// --W--- is the write flag in the same table layout.
		assertTrue(admin("role", "permission", "-n", "arole").matches("(?s).*\\| db +\\| arole_db +\\| --W--- .*"));
		assertEquals("Permission revoked.\n", admin("role", "revoke", "-n", "arole", "-a", "write", "-o", "db:arole_db"));
		assertFalse(admin("role", "permission", "-n", "arole").matches("(?s).*\\| db +\\| arole_db .*"));
		admin("user", "add", "-n", "aroleuser");
		admin("user", "edit", "-n", "aroleuser", "-R", "arole");
		// A role still assigned to a user is not dropped without --force.
		assertEquals("The role arole is assigned to users: use --force to drop it anyway.\n", fails(server.withServer("role", "drop", "-n", "arole")).mOut);
		// -f drops the role even though aroleuser still has it.
		assertEquals("Dropped the role arole.\n", admin("role", "drop", "-n", "arole", "-f"));
		assertFalse(admin("role", "list").contains("arole"));
	}

	@Test
	public void listFormats() throws Exception {
		admin("user", "add", "-n", "aformat");
		// CSV output is checked to contain no table bars.
		String aCsv = admin("user", "list", "-f", "CSV");
		assertTrue(aCsv, aCsv.contains("aformat") && !aCsv.contains("|"));
		assertTrue(admin("user", "list", "-f", "HTML").contains("<td>aformat</td>"));
	}

	@Test
	public void help() throws Exception {
		// help needs no server, so it runs through ok without --server.
		String aHelp = CliServer.ok(server.mAdmin, "help");
		assertTrue(aHelp, aHelp.contains("Type stardog-admin [global args] [subcommand] [args]'"));
		// The help lists commands tab-indented, with these three in this order.
		assertTrue(aHelp, aHelp.contains("\tserver start\n\tserver stop\n\tuser add\n"));
		String aUsage = CliServer.ok(server.mAdmin, "help", "user", "add");
		assertTrue(aUsage, aUsage.startsWith("Usage: user add [options]\nAdd new user.\n"));
		assertTrue(aUsage, aUsage.contains("\t--newusername -n value : User name\n"));
		assertTrue(aUsage, aUsage.contains("\t[--superuser -s] : Create super user\n"));
		// A partial command name lists every command that starts with it.
		assertTrue(CliServer.ok(server.mAdmin, "help", "role").contains("Following commands match 'role':\n\trole add"));
	}

	/**
	 * The ports of server start: out of range or equal ports start nothing.
	 */
	@Test
	public void serverStartPorts() throws Exception {
		// An out-of-range port prints the error with exit 0 and starts nothing; 0 and 65536 lie
		// just outside 1 to 65535.
		assertEquals("Invalid port 0: a port is a number from 1 to 65535.\n", CliServer.ok(server.mAdmin, "server", "start", "--snarl", "0"));
		assertEquals("Invalid port 65536: a port is a number from 1 to 65535.\n", CliServer.ok(server.mAdmin, "server", "start", "--http", "65536"));
		// The same number given for both ports is refused.
		assertEquals("The SNARL and HTTP servers cannot use the same port.\n", CliServer.ok(server.mAdmin, "server", "start", "--snarl", "7001", "--http", "7001"));
		// A non-numeric port fails in option parsing with -1, before any range check.
		assertTrue(fails("server", "start", "--snarl", "x").mOut.startsWith("Invalid or missing options:\nInvalid value (x) for option [--snarl value]\n"));
	}

	/**
	 * A start whose HTTP port is taken stops the SNARL server again and leaves the start log without the marker.
	 */
	@Test
	public void serverStartLogOnFailedStart() throws Exception {
		// Binding port 0 takes a free port, and the socket holds it until the finally block, so
		// the HTTP listener cannot bind.
		ServerSocket aTaken = new ServerSocket(0);
		File aLog = File.createTempFile("start", ".log");
		try {
			// A separate JVM on a new home, with SNARL on a free port and HTTP on the taken one.
			ProcessBuilder aStart = CliServer.program("com.clarkparsia.stardog.cli.admin.CLI", "--home=" + Files.createTempDir(), "server", "start",
			                                          "--snarl", String.valueOf(CliServer.freePort()), "--http", String.valueOf(aTaken.getLocalPort()));
			// SERVER_START_LOG names the start log, which must stay empty after the failed start.
			aStart.environment().put("SERVER_START_LOG", aLog.getPath());
			// Sending the output to a file means nothing in this test has to read it for the
			// process to run to its end.
			Process aProcess = aStart.redirectOutput(File.createTempFile("server", ".out")).start();
			// waitFor is true only if the process ended within 120 seconds, that is, the failed
			// start did not leave the SNARL server running.
			assertTrue(aProcess.waitFor(120, TimeUnit.SECONDS));
			assertEquals("", Files.toString(aLog, Charsets.UTF_8));
		}
		finally {
			aTaken.close();
		}
	}

	@Test
	public void unknownCommandsAndMissingOptions() throws Exception {
		// These runs add no --server, since the errors come from parsing alone.
		assertEquals("Unknown command 'frob'\nType 'help' for usage information.\n", fails("frob").mOut);
		assertEquals("Unknown command 'user frob'\nType 'help' for usage information.\n", fails("user", "frob").mOut);
		// --server is given so that the only missing option is -n.
		assertEquals("Invalid or missing options:\nOption is mandatory: --newusername -n value\nType 'help user' for usage information\n",
		             fails(server.withServer("user", "add")).mOut);
		assertEquals("Invalid or missing options:\nUnexpected Option: --bogus\nType 'help list' for usage information\n", fails("list", "--bogus").mOut);
		// No arguments at all prints the general hint with -1.
		assertEquals("Type 'help' for usage information.\n", fails().mOut);
		// A wrong password against the running server fails as an authentication error.
		assertEquals("Authentication failed: wrong user name or password.\n", fails(server.withServer("list", "-u", "admin", "-p", "wrong")).mOut);
	}

	/**
	 * server stop -P prompts through the password reader, here one that answers a wrong password.
	 */
	@Test
	public void serverStopAsksPassword() throws Exception {
		// This reader answers "wrong" to every prompt and reports that it can read, as a console
		// would.
		final PasswordReader aReader = new PasswordReader() {
			public char[] readPassword(String thePrompt) {
				return "wrong".toCharArray();
			}

			public boolean canRead() {
				return true;
			}
		};
		// The injector is built as main builds it, except that the PasswordReader binding is
		// replaced by the reader above.
		com.clarkparsia.stardog.cli.admin.CLI aAdmin = Guice.createInjector(Modules.override(StardogModules.all()).with(new AbstractModule() {
			protected void configure() {
				bind(PasswordReader.class).toInstance(aReader);
			}
		})).getInstance(com.clarkparsia.stardog.cli.admin.CLI.class);
		// The prompted wrong password is rejected, so the shared server keeps running for the
		// other tests.
		assertEquals("Authentication failed: wrong user name or password.\n", CliServer.run(aAdmin, server.withServer("server", "stop", "-P")).mOut);
	}

	/**
	 * The global flags of main: the home must be given with a value and be a folder the user can write to.
	 */
	@Test
	public void home() throws Exception {
		File aHome = Files.createTempDir();
		// The folder is made read-only so the home check has to fail.
		assertTrue(aHome.setWritable(false));
		// For a user who can write there anyway, such as root, /proc is used instead.
		String aUnwritable = aHome.canWrite() ? "/proc" : aHome.getPath(); // a user that writes anywhere can still not write to /proc
		// A separate JVM is used because the home check runs in main, which ends with exit value
		// 1.
		Run aRun = CliServer.runProgram("", "com.clarkparsia.stardog.cli.admin.CLI", "--home=" + aUnwritable, "list");
		assertEquals(1, aRun.mResult);
		assertTrue(aRun.mOut, aRun.mOut.contains("STARDOG_HOME directory '" + aUnwritable + "' is not writeable by the current user\n"));

		// --home without =value is reported as a missing value.
		aRun = CliServer.runProgram("", "com.clarkparsia.stardog.cli.admin.CLI", "--home", "list");
		assertEquals(1, aRun.mResult);
		assertTrue(aRun.mOut, aRun.mOut.contains("Value missing for --home\n"));

		// A path under the temporary folder that was never created.
		aRun = CliServer.runProgram("", "com.clarkparsia.stardog.cli.admin.CLI", "--home=" + new File(aHome, "none"), "list");
		assertEquals(1, aRun.mResult);
		assertTrue(aRun.mOut, aRun.mOut.contains("does not exist\n"));
	}
}
