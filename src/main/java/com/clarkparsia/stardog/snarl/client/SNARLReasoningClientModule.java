/*
 * Registers ReasoningConnectionView in Guice's multibound set of ConnectionView, so client-side
 * reasoning is offered alongside any other views contributed to that set.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.api.ConnectionView;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Contains the extension point for client-side reasoning
 * </p>
 */
public final class SNARLReasoningClientModule extends AbstractModule implements StardogModule {
	protected void configure() {
		final Multibinder<ConnectionView> aMultibinder = Multibinder.newSetBinder(binder(),
																				  ConnectionView.class);

		aMultibinder.addBinding().to(ReasoningConnectionView.class);
	}
}
