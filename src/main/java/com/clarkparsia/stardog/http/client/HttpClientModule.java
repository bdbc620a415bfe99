package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.api.Driver;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module for configuring the HTTP client implementation.
 *
 */
public final class HttpClientModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {
        // A set binding lets several drivers coexist; HttpDriver becomes one entry next to drivers
        // from other modules.
        final Multibinder<Driver> drivers = Multibinder.newSetBinder(binder(), Driver.class);
		drivers.addBinding().to(HttpDriver.class);

        // define the various connection views available in the client
        final Multibinder<ConnectionView> views = Multibinder.newSetBinder(binder(), ConnectionView.class);
        views.addBinding().to(SearchConnectionView.class);
        // ReasoningConnectionView only offers its view when the connection's "reasoning" property
        // is not NONE.
        views.addBinding().to(ReasoningConnectionView.class);
	}
}
