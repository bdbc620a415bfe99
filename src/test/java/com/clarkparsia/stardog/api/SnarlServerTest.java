package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.KernelTest;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.admin.client.StatefulAdminClient;
import com.clarkparsia.stardog.snarl.client.SNARLConnection;
import com.clarkparsia.stardog.snarl.server.SNARLServerFactory;
import com.clarkparsia.stardog.snarl.server.SNARL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import static com.clarkparsia.stardog.api.ApiTest.DATA;
import static com.clarkparsia.stardog.api.ApiTest.G;
import static com.clarkparsia.stardog.api.ApiTest.P;
import static com.clarkparsia.stardog.api.ApiTest.count;
import static com.clarkparsia.stardog.api.ApiTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client API and the admin client through a SNARL server on a free loopback port, then the errors the protocol
 * carries back to the client.
 */
public class SnarlServerTest {
	/**
	 * Started once in start() and stopped in stop(). shutdownRefused checks that it is still
	 * running after a refused shutdown.
	 */
	private static Server server;

	private static String url;

	private static StardogDBMS dbms;

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed before returning so
	 * the server can bind the same port.
	 */
	static int freePort() throws Exception {
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		return aPort;
	}

	@BeforeClass
	public static void start() throws Exception {
		int aPort = freePort();
		server = KernelTest.injected(SNARLServerFactory.class).createServer(aPort, false);
		server.start();
		// Clients and the admin login both use this URL, so they go through the server just
		// started.
		url = "snarl://127.0.0.1:" + aPort + "/";
		dbms = StardogDBMS.login(url, "admin", "admin".toCharArray());
		// This gives snarlmem 3 statements, all in the default graph; queryThatDoesNotParse and
		// serverStops assert that count.
		dbms.memory("snarlmem").create(file(DATA, ".ttl"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The logout comes while the server still runs.
		dbms.logout();
		server.stop();
	}

	/**
	 * Like ApiTest.connect, but pinned to this server's URL.
	 */
	static Connection connect(String theDb) throws StardogException {
		return ConnectionConfiguration.to(theDb).url(url).credentials("admin", "admin").connect();
	}

	@Test
	public void addQueryRemoveRemote() throws Exception {
		assertTrue(server.isRunning());
		dbms.memory("snarltx").create();
		Connection aConn = connect("snarltx");
		try {
			aConn.begin();
			// The Turtle stream gives 3 default-graph statements and the N-Triples stream 1 in G,
			// making 4.
			aConn.add().io().format(RDFFormat.TURTLE).stream(new ByteArrayInputStream(DATA.getBytes("UTF-8")));
			aConn.add().io().format(RDFFormat.NTRIPLES).context(G).stream(new ByteArrayInputStream("<urn:t:z> <urn:t:p> <urn:t:y> .\n".getBytes("UTF-8")));
			aConn.commit();
			assertEquals(4, aConn.size());

			aConn.begin();
			aConn.add().statement(new URIImpl("urn:t:f"), P, new URIImpl("urn:t:h"));
			// Rollback over the wire discards f→h, so size stays 4.
			aConn.rollback();
			assertEquals(4, aConn.size());

			assertEquals(1, count(aConn.get().context(G).iterator()));

			TupleQueryResult aRes = aConn.query("select ?y where { ?x <urn:t:p> ?y }").parameter("x", new URIImpl("urn:t:a")).executeSelect();
			assertEquals("urn:t:b", aRes.next().getValue("y").stringValue());
			assertFalse(aRes.hasNext());
			aRes.close();
			// limit(1) cuts the matches to a single row.
			assertEquals(1, count(aConn.query("select * where { ?x ?p ?y }").limit(1).executeSelect()));
			assertTrue(aConn.query("ask { ?x <urn:t:q> ?y }").parameter("y", new LiteralImpl("x")).executeAsk());
			assertEquals(2, count(aConn.query("construct { ?y <urn:t:r> ?x } where { ?x <urn:t:p> ?y }").executeGraph()));

			aConn.begin();
			// Removing G drops its one statement: 4 − 1 = 3.
			aConn.remove().context(G);
			aConn.commit();
			assertEquals(3, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void transactionReadsItsOwnChanges() throws Exception {
		dbms.memory("snarlview").create(file(DATA, ".ttl"));
		String aQuery = "select * where { ?x <urn:t:p> ?y }";
		Connection aConn = connect("snarlview");
		Connection aOther = connect("snarlview");
		try {
			aConn.begin();
			aConn.add().statement(new URIImpl("urn:t:f"), P, new URIImpl("urn:t:h"));
			aConn.add().statement(new URIImpl("urn:t:f"), P, new URIImpl("urn:t:i"));
			aConn.remove().statements(new URIImpl("urn:t:a"), null, null);
			// Inside the transaction, 3 + 2 added − 1 removed (a→b, the only statement with
			// subject a) gives size 4. The P pattern then matches b→c, f→h and f→i, which is 3.
			assertEquals(4, aConn.size());
			assertEquals(3, count(aConn.query(aQuery).executeSelect()));
			// another connection sees the committed data only
			assertEquals(3, aOther.size());
			// The other connection still matches only a→b and b→c.
			assertEquals(2, count(aOther.query(aQuery).executeSelect()));

			// After rollback, aConn is back to the committed 3 statements and 2 matches.
			aConn.rollback();
			assertEquals(3, aConn.size());
			assertEquals(2, count(aConn.query(aQuery).executeSelect()));
		}
		finally {
			aOther.close();
			aConn.close();
		}
	}

	@Test
	public void namespacesAndReasoningRemote() throws Exception {
		// The namespace s is added and removed again, so snarlmem's namespaces end as they began.
		Connection aConn = ConnectionConfiguration.to("snarlmem").url(url).credentials("admin", "admin").reasoning(ReasoningType.QL).connect();
		try {
			assertTrue(aConn.namespaces().add("s", "urn:s:"));
			assertTrue(aConn.namespaces().remove("s"));
			assertTrue(aConn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void adminRemote() throws Exception {
		dbms.memory("snarldrop").create();
		assertTrue(dbms.list().contains("snarldrop"));
		// A new memory database is online right after create.
		assertEquals(Boolean.TRUE, dbms.get("snarldrop", com.clarkparsia.stardog.DatabaseOptions.ONLINE));
		dbms.drop("snarldrop");
		assertFalse(dbms.list().contains("snarldrop"));
	}

	@Test
	public void offlineDefaultStrategyRemote() throws Exception {
		// -1 asks the server for the default offline strategy, which does not wait for the open transaction
		dbms.memory("snarloff").create();
		Connection aConn = connect("snarloff");
		aConn.begin();
		// The start time bounds the offline call. Finishing under 30 seconds while aConn's
		// transaction is still open shows the call did not wait for it.
		long aStart = System.currentTimeMillis();
		((StatefulAdminClient<?>) dbms.getUserManager()).offline("snarloff", -1, -1);
		assertTrue(System.currentTimeMillis() - aStart < 30000);
		assertEquals(Boolean.FALSE, dbms.get("snarloff", com.clarkparsia.stardog.DatabaseOptions.ONLINE));
	}

	@Test
	public void unknownDatabase() throws Exception {
		try {
			connect("snarlnone");
			fail("no such database");
		}
		catch (StardogException e) {
			// The server's message names the missing database.
			assertTrue(e.getMessage(), e.getMessage().contains("snarlnone"));
		}
	}

	@Test
	public void badCredentials() throws Exception {
		try {
			// A wrong password fails at connect.
			ConnectionConfiguration.to("snarlmem").url(url).credentials("admin", "wrong").connect();
			fail("wrong password");
		}
		catch (StardogAuthenticationException e) {
			// expected
		}
		try {
			// For an unknown user, either the login or the list call may throw; both satisfy the
			// test.
			StardogDBMS.login(url, "nobody", "x".toCharArray()).list();
			fail("no such user");
		}
		catch (StardogAuthenticationException e) {
			// expected
		}
	}

	@Test
	public void unknownTransaction() throws Exception {
		// The cast to SNARLConnection gives access to its context and to the raw client.
		SNARLConnection aConn = (SNARLConnection) connect("snarlmem");
		try {
			aConn.begin();
			// The context is captured while the transaction is open; the commit through the
			// connection then ends it.
			SNARL.ConnectionContext aTx = aConn.getContext();
			aConn.commit();
			try {
				// Committing the same context again straight through the client reaches the
				// server, which no longer knows it and reports UnknownTransactionException as the
				// cause.
				aConn.getClient().commit(aTx);
				fail("the transaction is over");
			}
			catch (StardogException e) {
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof UnknownTransactionException);
			}
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void queryThatDoesNotParse() throws Exception {
		SNARLConnection aConn = (SNARLConnection) connect("snarlmem");
		try {
			try {
				aConn.query("select where ?x").executeSelect();
				fail("not SPARQL");
			}
			catch (StardogException e) {
				// expected
			}
			// past the client's own parse, the server answers with the error
			try {
				// The raw client call sends the same text with the current context, -1 for both
				// numeric arguments and no bindings, so the error comes from the server.
				aConn.getClient().selectQuery(aConn.getContext(), "select where ?x", null, -1, -1, java.util.Collections.<String, org.openrdf.model.Value>emptyMap());
				fail("not SPARQL");
			}
			catch (StardogException e) {
				// expected
			}
			// Both failures leave the connection usable, still reporting snarlmem's 3 statements.
			assertEquals(3, aConn.size());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void shutdownRefused() throws Exception {
		// anonymous is not a super user, so shutdown throws a security exception and the shared
		// server keeps running.
		StardogDBMS aAnon = StardogDBMS.login(url, "anonymous", "anonymous".toCharArray());
		try {
			aAnon.shutdown();
			fail("only a super user stops the server");
		}
		catch (StardogSecurityException e) {
			// expected
		}
		finally {
			aAnon.logout();
		}
		assertTrue(server.isRunning());
	}

	@Test
	public void serverStops() throws Exception {
		// A second server on another free port, built by the same injected factory, serves the
		// snarlmem created through the first, with its 3 statements.
		int aPort = freePort();
		Server aServer = KernelTest.injected(SNARLServerFactory.class).createServer(aPort, false);
		aServer.start();
		assertTrue(aServer.isRunning());
		Connection aConn = ConnectionConfiguration.to("snarlmem").url("snarl://127.0.0.1:" + aPort + "/").credentials("admin", "admin").connect();
		assertEquals(3, aConn.size());
		aConn.close();

		aServer.stop();
		// After stop, a new connect to that port throws.
		assertFalse(aServer.isRunning());
		try {
			ConnectionConfiguration.to("snarlmem").url("snarl://127.0.0.1:" + aPort + "/").credentials("admin", "admin").connect();
			fail("the server is stopped");
		}
		catch (StardogException e) {
			// expected
		}
	}
}
