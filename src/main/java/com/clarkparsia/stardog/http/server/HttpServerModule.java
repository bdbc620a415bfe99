/*
 * Guice wiring for the HTTP server. The factory implementation is bound both to the HTTP-named
 * ServerFactory and to HttpServerFactory. Three services are added to the StardogHttpService set
 * that the factory injects and serves.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.server.ServerFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

/**
 * Guice module for a Stardog HTTP Server.
 */
public final class HttpServerModule extends AbstractModule implements StardogModule {

	protected void configure() {
		bind(ServerFactory.class).annotatedWith(Names.named("HTTP")).to(HttpServerFactoryImpl.class);
		bind(HttpServerFactory.class).to(HttpServerFactoryImpl.class);

		// Each newSetBinder call for this type adds to the same set. The Singleton scope means
		// every server built shares one instance of each service.
		Multibinder.newSetBinder(binder(), StardogHttpService.class).addBinding().to(StardogHttpAPIResource.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), StardogHttpService.class).addBinding().to(ReasoningHttpService.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), StardogHttpService.class).addBinding().to(AdminHttpService.class).in(Singleton.class);
	}
	
}
