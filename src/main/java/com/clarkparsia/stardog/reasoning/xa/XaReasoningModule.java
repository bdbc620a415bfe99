/*
 * Guice wiring for transactional reasoning. It adds ReasonerTxCommandFactory to the set of
 * CommandFactory bindings. It also makes XaReasonerConnectionFactory.create build an
 * XaReasonerConnectionImpl, with ResourceManager injected.
 */
package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class XaReasoningModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(ReasonerTxCommandFactory.class);
		install(new FactoryModuleBuilder().implement(XaReasonerConnection.class, XaReasonerConnectionImpl.class).build(XaReasonerConnectionFactory.class));
	}
}
