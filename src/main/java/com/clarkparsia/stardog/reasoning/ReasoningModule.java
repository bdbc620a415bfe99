/*
 * Guice bindings for reasoning: installs the transactional reasoning module, generates
 * ReasonerGroupFactory so that create(metadata) fills the assisted constructor argument, binds the
 * limit to the license-backed one, and adds two property functions.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.reasoning.xa.XaReasoningModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Reasoning support.  Binding for the Reasoning Service and Reasoners.
 * <p>
 */
public final class ReasoningModule extends AbstractModule implements StardogModule {

	protected void configure() {
		install(new XaReasoningModule());

		install(new FactoryModuleBuilder().build(ReasonerGroupFactory.class));

		bind(ReasoningLimit.class).to(ReasoningLicenseLimit.class);

		// Both calls return the same set binder for PropertyFunction, so the two bindings join one
		// set.
		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(DirectSubClassOf.class);
		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(DirectSubPropertyOf.class);
	}
}
