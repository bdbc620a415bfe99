/*
 * Guice module wiring integrity-constraint validation into transactions. It adds
 * ICValidatorCommandFactory to the shared set of CommandFactory bindings and builds
 * XaICValidatorFactory so that it produces XaICValidatorImpl instances.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class ICVXaModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(ICValidatorCommandFactory.class);
		install(new FactoryModuleBuilder().implement(XaICValidator.class, XaICValidatorImpl.class)
										  .build(XaICValidatorFactory.class));
	}
}
