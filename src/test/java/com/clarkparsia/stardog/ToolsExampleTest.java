package com.clarkparsia.stardog;

import com.clarkparsia.stardog.server.Server;
import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertTrue;

/**
 * The example and server tools (ReasoningProvenanceExample, RunServerForTesting), behind the test
 * licence.
 */
public class ToolsExampleTest {
	@Test
	public void reasoningProvenanceExample() throws Exception {
		String aOut;
		try {
			aOut = ToolsTest.out(new ToolsTest.Main() {
				public void run() throws Exception {
					ReasoningProvenanceExample.main(new String[0]);
				}
			});
		}
		finally {
			StardogDBMS aDbms = StardogDBMS.login("admin", "admin".toCharArray());
			if (aDbms.list().contains("test")) {
				aDbms.drop("test");
			}
			aDbms.logout();
			StardogDBMS.stopEmbeddedServer();
		}

		// e2 and e3 have a foreign manufacturer, e5 has one of its two; e1 and e4 have none
		assertTrue(aOut, aOut.contains("Foreign product: urn:e2"));
		assertTrue(aOut, aOut.contains("Foreign product: urn:e3"));
		assertTrue(aOut, aOut.contains("Foreign product: urn:e5"));
		assertTrue(aOut, !aOut.contains("Foreign product: urn:e1") && !aOut.contains("Foreign product: urn:e4"));
		// the explanations hold the stored statements, each under the graph that asserts it
		assertTrue(aOut, aOut.contains("<urn:Product> {\n\t<urn:e2> a <urn:Product> ;\n\t\t<urn:manufacturedBy> <urn:m2> .\n}\n\n"
		                               + "<urn:Manufacturer> {\n\t<urn:m2> a <urn:ForeignManufacturer> ."));
		assertTrue(aOut, aOut.contains("<urn:Product> {\n\t<urn:e5> a <urn:Engine> ;\n\t\t<urn:manufacturedBy> <urn:m1> , <urn:m2> ."));
		// e4 has no manufacturer, e5 has two
		assertTrue(aOut, aOut.contains("The data is NOT valid!"));
		assertTrue(aOut, aOut.contains("<urn:e4>") && aOut.contains("<urn:e5>"));
	}

	/**
	 * main starts the HTTP server on the fixed port 5822 and then sleeps for a day; this starts it as
	 * main does, on a free port, and logs in through it.
	 */
	@Test
	public void runServerForTesting() throws Exception {
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();

		Server aServer = TestUtil.startHttpServer(aPort);
		try {
			assertTrue(aServer.isRunning());
			StardogDBMS aDbms = StardogDBMS.login("http://127.0.0.1:" + aPort + "/", "admin", "admin".toCharArray());
			aDbms.memory("toolsrun").create();
			assertTrue(aDbms.list().contains("toolsrun"));
			aDbms.drop("toolsrun");
			aDbms.logout();
		}
		finally {
			aServer.stop();
		}
	}
}
