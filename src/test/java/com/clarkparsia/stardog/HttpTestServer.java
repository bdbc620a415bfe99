package com.clarkparsia.stardog;

import com.clarkparsia.stardog.http.server.HttpServerFactory;
import com.clarkparsia.stardog.server.Server;

/**
 * The HTTP server of the program's injector for the tests of the http package, which cannot reach the
 * package-private {@link Stardog#getInjected(Class)}.
 */
public final class HttpTestServer {
	private HttpTestServer() {
	}

	/**
	 * A started HTTP server on the given port, without the documentation files, as "server start" makes it.
	 */
	public static Server start(int thePort) throws StardogException {
		Server aServer = Stardog.getInjected(HttpServerFactory.class).createServer(thePort, false, false);
		aServer.start();
		return aServer;
	}
}
