/*
 * Registers SearchConnectionView in Guice's multibound set of ConnectionView, so search is offered
 * as one more view alongside any others contributed to that set.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Contains the extension point for search functionality
 * </p>
 */
public final class SNARLSearchModule extends AbstractModule implements StardogModule {
	protected void configure() {
		final Multibinder<ConnectionView> aMultibinder = Multibinder.newSetBinder(binder(),
																				  ConnectionView.class);

		aMultibinder.addBinding().to(SearchConnectionView.class);
	}
}
