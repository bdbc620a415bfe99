package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.KernelEventType;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.TestLicenseModule;
import com.clarkparsia.stardog.logging.mem.MemLogReader;
import com.clarkparsia.stardog.logging.mem.MemLogWriter;
import com.clarkparsia.stardog.logging.protobuf.ProtobufLogReader;
import com.clarkparsia.stardog.logging.protobuf.ProtobufTextLogReader;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.ProvisionException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The kernel's events in the logs that a configuration names. The file logs are those of a server of its own (a home
 * takes one kernel, and the tests' home has no logging), started as users start it on a new home whose
 * stardog.properties names an audit log in the binary form and an access log in the text form, rotated by size.
 */
public class LoggingTest {
	private static File home;

	private static List<KernelEvent> audit;

	private static List<KernelEvent> access;

	/**
	 * A server on the new home; as admin, a database is created on it; then it is shut down and its logs read back.
	 */
	@BeforeClass
	public static void serverJobs() throws Exception {
		home = Files.createTempDir();
		Files.write("logging.audit.enabled=true\nlogging.audit.type=binary\n"
		            + "logging.access.enabled=true\nlogging.access.type=text\nlogging.access.file=logs/access.log\n"
		            + "logging.access.rotation.type=size\nlogging.access.rotation.limit=1\n", new File(home, "stardog.properties"), Charsets.UTF_8);
		int aPort = freePort();
		File aOut = new File(home, "server.out");
		Process aServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
		                                     System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
		                                     "com.clarkparsia.stardog.cli.admin.CLI", "--home=" + home, "server", "start",
		                                     "--snarl", String.valueOf(aPort), "--http", String.valueOf(freePort()))
			.redirectErrorStream(true).redirectOutput(aOut).start();
		try {
			String aText = "";
			for (int i = 0; i < 1200 && !aText.contains("listening on all interfaces") && aServer.isAlive(); i++) {
				Thread.sleep(100);
				aText = Files.toString(aOut, Charsets.UTF_8);
			}
			assertTrue("server did not start:\n" + aText, aText.contains("listening on all interfaces"));

			StardogDBMS aDbms = StardogDBMS.login("snarl://127.0.0.1:" + aPort + "/", "admin", "admin".toCharArray());
			aDbms.memory("logdb").create();
			aDbms.shutdown();
			assertTrue(aServer.waitFor(60, TimeUnit.SECONDS));
		}
		finally {
			aServer.destroy();
		}

		audit = read(new ProtobufLogReader(), new File(home, "audit.log"));
		access = Lists.newArrayList();
		for (File aFile : new File(home, "logs").listFiles()) {
			access.addAll(read(new ProtobufTextLogReader(), aFile));
		}
	}

	static int freePort() throws IOException {
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		return aPort;
	}

	static List<KernelEvent> read(LogReader theReader, File theFile) throws IOException {
		FileInputStream aIn = new FileInputStream(theFile);
		try {
			return read(theReader.read(aIn));
		}
		finally {
			aIn.close();
		}
	}

	static List<KernelEvent> read(Iteration<KernelEvent, IOException> theEvents) throws IOException {
		List<KernelEvent> aEvents = Lists.newArrayList();
		while (theEvents.hasNext()) {
			aEvents.add(theEvents.next());
		}
		return aEvents;
	}

	static KernelEvent find(List<KernelEvent> theEvents, KernelEventType theType) {
		for (KernelEvent aEvent : theEvents) {
			if (aEvent.getType() == theType) {
				return aEvent;
			}
		}
		return null;
	}

	/**
	 * The audit log, written in the binary form to its default file in the home, holds every event.
	 */
	@Test
	public void binaryLog() throws Exception {
		KernelEvent aLogin = find(audit, KernelEventType.Authentication);
		assertEquals("admin", aLogin.getUser());
		assertFalse(aLogin.is(KernelEvent.Flags.Failure));
		KernelEvent aCreate = find(audit, KernelEventType.CreateDatabase);
		assertEquals("logdb", aCreate.getValue());
		assertEquals("admin", aCreate.getUser());
	}

	/**
	 * The access log, written in the text form to the file it names and rotated by size, holds the logins and the
	 * connection events only; each write found the file over the limit, so each event is in a file of its own.
	 */
	@Test
	public void textLogRotated() throws Exception {
		assertEquals("admin", find(access, KernelEventType.Authentication).getUser());
		assertEquals(null, find(access, KernelEventType.CreateDatabase));
		assertTrue(new File(home, "logs").listFiles().length > access.size());
		for (File aFile : new File(home, "logs").listFiles()) {
			assertTrue(aFile.getName(), aFile.getName().startsWith("access.log"));
		}
	}

	/**
	 * The memory log: the listener hands each event to its logs; closing the writer empties it.
	 */
	@Test
	public void memoryLog() throws Exception {
		List<KernelEvent> aList = Lists.newArrayList();
		MemLogWriter aWriter = new MemLogWriter(aList);
		LogListener aListener = new LogListener(ImmutableSet.<Log>of(new AuditLog(aWriter)));
		KernelEvent aLogin = KernelEvent.builder().type(KernelEventType.Authentication).user("admin").ip("127.0.0.1").create();
		aListener.event(aLogin);
		assertEquals(Arrays.asList(aLogin), read(new MemLogReader(aList).read(null)));
		aWriter.close();
		assertTrue(read(new MemLogReader(aList).read(null)).isEmpty());
	}

	/**
	 * The listener as the module builds it, on the given configuration.
	 */
	static LogListener listener(String theConf) throws Exception {
		final EnhancedProperties aProps = new EnhancedProperties(new ByteArrayInputStream(theConf.getBytes("UTF-8")));
		return Guice.createInjector(new LoggingModule(), new TestLicenseModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(StardogConfiguration.class).toInstance(new StardogConfiguration(aProps));
			}
		}).getInstance(LogListener.class);
	}

	/**
	 * A log name no provider knows, or a writer type no factory knows, is skipped, or ends the start when failures
	 * are fatal; the kernel's own "connection" settings are no log, and a log turned off is no failure.
	 */
	@Test
	public void unknownLogName() throws Exception {
		String aAudit = "logging.audit.enabled=true\nlogging.audit.type=text\nlogging.audit.file=" + new File(Files.createTempDir(), "a.log").getPath().replace('\\', '/') + "\n";
		String aConnection = "logging.connection.events.enabled=true\n";
		assertEquals(1, listener(aAudit + aConnection + "logging.nosuch.enabled=true\nlogging.nosuch.type=text\n").getLoggers().size());
		assertEquals(0, listener(aConnection + "logging.access.enabled=true\nlogging.access.type=nosuch\n").getLoggers().size());
		assertFalse(listener(aConnection).isEnabled());

		assertEquals(1, listener("logging.create.failure.fatal=true\n" + aAudit + aConnection).getLoggers().size());
		assertEquals(1, listener("logging.create.failure.fatal=true\n" + aAudit + "logging.access.enabled=false\nlogging.access.type=text\n").getLoggers().size());
		try {
			listener("logging.create.failure.fatal=true\n" + aAudit + "logging.nosuch.enabled=true\n");
			fail("an unknown log with failures fatal");
		}
		catch (ProvisionException e) {
			// expected
		}
	}

	/**
	 * A binary log cut inside its last record reads as the events before it, one cut inside its header does not
	 * read; a text log cut inside a record fails there.
	 */
	@Test
	public void logCutShort() throws Exception {
		byte[] aBinary = Files.toByteArray(new File(home, "audit.log"));
		List<KernelEvent> aEvents = read(new ProtobufLogReader().read(new ByteArrayInputStream(Arrays.copyOf(aBinary, aBinary.length - 3))));
		assertEquals(audit.subList(0, audit.size() - 1), aEvents);
		try {
			new ProtobufLogReader().read(new ByteArrayInputStream(Arrays.copyOf(aBinary, 3)));
			fail("a header cut short");
		}
		catch (IOException e) {
			// expected
		}

		File aText = new File(home, "logs/access.log");
		byte[] aBytes = Files.toByteArray(aText);
		try {
			read(new ProtobufTextLogReader().read(new ByteArrayInputStream(Arrays.copyOf(aBytes, aBytes.length - 5))));
			fail("a text record cut short");
		}
		catch (IOException e) {
			// expected
		}
	}
}
