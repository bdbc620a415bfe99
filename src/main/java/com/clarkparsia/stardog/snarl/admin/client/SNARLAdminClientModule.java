package com.clarkparsia.stardog.snarl.admin.client;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * Module definition for Guice to setup the client objects.
 */
public final class SNARLAdminClientModule extends AbstractModule {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		// Binds the factory to the package-private implementation. Guice generates the factory and
		// matches each create method to a constructor by its assisted parameters.
		install(new FactoryModuleBuilder().implement(SNARLAdminClient.class, AdminClientImpl.class).build(SNARLAdminClientFactory.class));
	}
}
