/*
 * Guice module that only installs the SNARL reasoning server and client modules, adding no
 * bindings or registrations of its own.
 */
package com.clarkparsia.stardog.snarl;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.snarl.client.SNARLReasoningClientModule;
import com.clarkparsia.stardog.snarl.server.SNARLReasoningServerModule;
import com.google.inject.AbstractModule;

public final class SNARLReasoningModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {
		install(new SNARLReasoningServerModule());
		install(new SNARLReasoningClientModule());
	}
}
