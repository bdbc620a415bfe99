package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module for configuring the HTTP client implementation in support of ICV.
 *
 */
public final class ICVHttpClientModule extends AbstractModule {

	@Override
	protected void configure() {
        // we need this in order to support getting an ICVConnection from a HttpConnection
        final Multibinder<ConnectionView> views = Multibinder.newSetBinder(binder(), ConnectionView.class);
        // Adds to the same ConnectionView set the base client module fills instead of replacing
        // it.
        views.addBinding().to(ICVConnectionView.class);
    }
}
