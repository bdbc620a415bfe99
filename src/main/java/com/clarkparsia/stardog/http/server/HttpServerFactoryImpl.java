/*
 * Builds CXF JAX-RS HTTP servers that serve a root resource plus the injected set of HTTP
 * services, and wraps each one in a start/stop handle. createServer checks the port, registers the
 * providers and service beans, picks one authentication interceptor from the security setting and
 * binds to all interfaces, but nothing listens until start is called. start creates the CXF
 * endpoint. When docs are requested it then stops the embedded Jetty server, puts static
 * documentation handlers in front of the existing ones and restarts it. stop shuts down the
 * factory's CXF bus.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.server.Server;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.ServerEngine;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.HandlerList;
import org.mortbay.jetty.handler.ResourceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpServerFactoryImpl implements HttpServerFactory {

	/**
	 * Maps a resource directory to the context path it is served under. ImmutableMap keeps
	 * insertion order, so the doc handlers are added in this order.
	 */
	private static final Map<String,String> DOC_PATHS;
	static {
		DOC_PATHS = ImmutableMap.<String,String>builder()
			.put("docs/manual", "/docs")
			.put("docs/javadoc", "/docs/java/snarl")
			.put("docs/_", "/_")
			.build();
	}

	/**
	 * Injected services; each one becomes a service bean of every server built here.
	 */
	private final Set<StardogHttpService> services;
	/**
	 * Handed to the authentication interceptor instead of a kernel instance, so the interceptor
	 * fetches the kernel when it handles a request.
	 */
	private final Provider<StardogKernel> kernelProvider;

	@Inject
	public HttpServerFactoryImpl(Set<StardogHttpService> services, Provider<StardogKernel> kernelProvider) {
		this.services = services;
		this.kernelProvider = kernelProvider;
	}

	/**
	 * Convenience overload that always serves the documentation.
	 */
	public Server createServer(final int port, final boolean ssl) {
		return createServer(port, ssl, true);
	}

	@Override
	public Server createServer(final int port, final boolean ssl, final boolean withDocs) {
		// Port 0 or 70000 fails here with IllegalArgumentException before any CXF object is built.
		Preconditions.checkArgument(port > 0 && port <= 65535, "Provided port '%s' is not valid, must be in the range 1-65535", port);
		JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setProviders(Arrays.asList(StardogEnvironment.getProviders()));

		// Lists.asList puts the root resource first, followed by the injected services in the
		// set's iteration order.
		factory.setServiceBeans(Lists.asList(new StardogResource(), services.toArray()));

		// Exactly one interceptor is added: basic authentication when security is on, and
		// otherwise one that logs every request in as anonymous.
		if(!StardogConfiguration.get().SECURITY_DISABLED) {
			factory.getInInterceptors().add(new BasicAuthenticationInterceptor(kernelProvider));
		}
		else {
			factory.getInInterceptors().add(new PseudoNoAuthIntercepter(kernelProvider));
		}

		factory.setAddress("http://0.0.0.0:" + port + "/");

		// The server is only configured at this point; binding happens in JaxRsServer.start.
		return new JaxRsServer(factory, withDocs);
	}

	public String getProtocolVersion() {
		return "1.1";
	}

	/**
	 * Start/stop handle around one configured factory. The started flag is set only after a
	 * successful start, so a repeated start or stop call does nothing.
	 */
	class JaxRsServer implements Server {
		private final JAXRSServerFactoryBean factory;
		private final boolean withDocs;
		private boolean started = false;
		private final Logger logger = LoggerFactory.getLogger(JaxRsServer.class);

		private JaxRsServer(final JAXRSServerFactoryBean factory, final boolean withDocs) {
			this.factory = factory;
			this.withDocs = withDocs;
		}

		public void start() {
			if(!started) {
				try {
					// create builds the endpoint and starts its embedded Jetty listener, which is
					// why addDocHandlers must stop Jetty before it changes the handlers.
					org.apache.cxf.endpoint.Server theServer = factory.create();

					if(withDocs) {
						addDocHandlers(theServer);
					}
				}
				catch (Exception e) {
					// Any failure, including one from addDocHandlers, is logged and leaves started
					// false, so a later start call tries create again.
					logger.warn("HTTP Server failed to start, message was \"{}\"", e.getMessage());
					return;
				}

				// Reached only when creation and the optional doc setup both succeeded.
				started = true;
				logger.info(String.format("Stardog HTTP server running on %s", factory.getAddress()));
			}
		}

		private void addDocHandlers(org.apache.cxf.endpoint.Server theServer) throws Exception {
			// stop the underlying jetty server, put the doc handlers in front of its current handlers and restart it
			Destination destination = theServer.getDestination();
			ServerEngine engine = JettyHTTPDestination.class.cast(destination).getEngine();
			final org.mortbay.jetty.Server jettyServer = JettyHTTPServerEngine.class.cast(engine).getServer();

			// Handlers are swapped only while Jetty is stopped; join waits for its threads to
			// finish before the reconfiguration.
			jettyServer.stop();
			jettyServer.join();

			// HandlerList calls each handler in order until one handles the request, so the
			// documentation contexts see every request before the JAX-RS handlers do.
			final HandlerList handlers = new HandlerList();

			for(Map.Entry<String,String> e : HttpServerFactoryImpl.DOC_PATHS.entrySet()) {
				String base = e.getKey();
				String context = e.getValue();
				ResourceHandler h = new ResourceHandler();
				// For the pair docs/manual to /docs, files under docs/manual are served at /docs,
				// and a request for a directory gets its index.html.
				h.setResourceBase(base);
				h.setWelcomeFiles(new String[]{ "index.html" });
				ContextHandler c = new ContextHandler();
				c.setContextPath(context);
				c.addHandler(h);
				handlers.addHandler(c);
			}

			// add in the current handlers after the doc handlers
			final Handler[] currentHandlers = jettyServer.getHandlers();
			// getHandlers returns null when no handler is set, so the guard avoids iterating null.
			if (currentHandlers != null) {
				for(Handler h : currentHandlers) {
					handlers.addHandler(h);
				}
			}

			// The combined list replaces the server's handler, leaving the old handlers after the
			// doc contexts.
			jettyServer.setHandler(handlers);

			jettyServer.start();
		}

		/**
		 * Reports this wrapper's flag, not a query of Jetty's own state.
		 */
		public boolean isRunning() {
			return started;
		}

		public void stop() {
			if(started) {
				logger.info("Stopping Stardog server");
				// Passing true waits for the bus shutdown to finish before the flag is cleared.
				factory.getBus().shutdown(true);
				started = false;
				logger.info("Stardog server shutdown complete");
			}
		}

		
	}
}
