package com.clarkparsia.stardog.http;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.http.client.ICVHttpClientModule;
import com.clarkparsia.stardog.http.server.ICVHttpService;
import com.clarkparsia.stardog.http.server.StardogHttpService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Stardog Module for extending the functionality of the HTTP clients and server implementations with
 * support for Integrity Constraints (ICs).
 *
 */
public final class ICVHttpModule extends AbstractModule implements StardogModule {

    @Override
    protected void configure() {
        // Multibinder adds to the shared StardogHttpService set rather than replacing it, so
        // services contributed by other modules stay registered.
        final Multibinder<StardogHttpService> services = Multibinder.newSetBinder(binder(), StardogHttpService.class);
        services.addBinding().to(ICVHttpService.class);
        // Client-side ICV bindings are installed with the service, so both sides are enabled by
        // one module.
        install(new ICVHttpClientModule());
    }
}
