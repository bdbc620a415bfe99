package com.clarkparsia.stardog;

import com.clarkparsia.stardog.StardogKernel.KernelDatabaseConnection;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.log.RecordDiskTxLogger;
import com.clarkparsia.stardog.tx.log.RecordTxBranchLogReader;
import com.google.common.io.ByteStreams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What was committed outlives the kernel: each kernel runs in its own JVM on the same home, as the server does,
 * since a JVM holds one kernel and its lock on the home.
 */
public class KernelRestartTest {
	@Rule
	public TemporaryFolder mHome = new TemporaryFolder();

	@Test
	public void restartKeepsCommitted() throws Exception {
		run("commit", 0);
		run("commit", 0);
		assertEquals(6, size());
	}

	/**
	 * A kernel halted without its shutdown: the committed transaction is kept, the open one is not, once the stale
	 * lock is removed as the kernel's message tells.
	 */
	@Test
	public void recoverAfterHalt() throws Exception {
		run("commit", 0);
		run("halt", 3);
		File aLock = new File(mHome.getRoot(), "system.lock");
		assertTrue(aLock.exists());
		assertTrue(aLock.delete());
		assertEquals(4, size());
	}

	/**
	 * A completed branch whose global record is gone, as after a rotation of the branch log, has nothing to
	 * recover and does not stop the log from being read.
	 */
	@Test
	public void completedBranchWithoutItsGlobalRecord() throws Exception {
		File aLog = mHome.newFile("branch.log");
		RecordDiskTxLogger aLogger = new RecordDiskTxLogger(aLog);
		aLogger.init();
		StardogXid aXid = new StardogXid(StardogXid.createGlobalId(), StardogXid.generateBranchId());
		aLogger.start(aXid, 1);
		aLogger.done(aXid.getGlobalTransactionId(), 1);
		aLogger.rotate();
		aLogger.start(aXid, 2);
		aLogger.done(aXid.getGlobalTransactionId(), 2);
		aLogger.close();
		assertFalse(new RecordTxBranchLogReader().read(aLog).hasRecoverableTransactions());
	}

	private long size() throws Exception {
		Matcher aMatcher = Pattern.compile("SIZE=(\\d+)").matcher(run("size", 0));
		assertTrue(aMatcher.find());
		return Long.parseLong(aMatcher.group(1));
	}

	private String run(String theJob, int theExit) throws Exception {
		Process aProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
		                                      "-cp", System.getProperty("java.class.path"),
		                                      "-Dstardog.home=" + mHome.getRoot().getAbsolutePath(),
		                                      KernelRestartTest.class.getName(), theJob).redirectErrorStream(true).start();
		String aOutput = new String(ByteStreams.toByteArray(aProcess.getInputStream()), "UTF-8");
		assertEquals(aOutput, theExit, aProcess.waitFor());
		return aOutput;
	}

	/**
	 * One kernel's life: "commit" adds three statements in a committed transaction, "halt" commits one statement,
	 * leaves another in an open transaction and halts, "size" prints the size.
	 */
	public static void main(String[] theArgs) throws Exception {
		StardogKernel aKernel = KernelTest.kernel();
		if (!aKernel.list().contains("krestart")) {
			aKernel.disk("krestart").durableTransactions(true).create();
		}
		KernelDatabaseConnection aConn = KernelTest.connect("krestart");
		if (theArgs[0].equals("commit")) {
			aConn.begin();
			aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, new ByteArrayInputStream(
				("@prefix : <urn:" + System.nanoTime() + ":> . :a :p :b . :b :p :c . :c :q \"x\" .").getBytes("UTF-8"))));
			aConn.commit();
		}
		else if (theArgs[0].equals("halt")) {
			aConn.begin();
			aConn.add(StatementSources.fromStream(RDFFormat.NTRIPLES, KernelTest.bytes("<urn:t:h> <urn:t:p> <urn:t:o> .\n"), new URIImpl("urn:t:g")));
			aConn.commit();
			aConn.begin();
			aConn.add(StatementSources.fromStream(RDFFormat.NTRIPLES, KernelTest.bytes("<urn:t:open> <urn:t:p> <urn:t:o> .\n")));
			Runtime.getRuntime().halt(3);
		}
		else {
			System.out.println("SIZE=" + aConn.size());
		}
		aConn.close();
		System.exit(0);
	}
}
