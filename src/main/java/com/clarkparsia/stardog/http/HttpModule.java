package com.clarkparsia.stardog.http;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.http.client.HttpClientModule;
import com.clarkparsia.stardog.http.server.HttpServerModule;
import com.google.inject.AbstractModule;

/**
 * Stardog Module for binding HTTP clients and server implementations using Guice.
 *
 * @see HttpClientModule
 * @see HttpServerModule
 *
 */
public final class HttpModule extends AbstractModule implements StardogModule {

    @Override
    protected void configure() {
        // Installing both sub-modules here means loading this one module brings in the client and
        // the server bindings together.
        install(new HttpClientModule());
        install(new HttpServerModule());
    }
}
