/*
 * Guice module that adds each SPARQL RDF term function to the set binding for Function, so an
 * injector built from it can hand them all out together as one Set of Function.
 */
package com.clarkparsia.stardog.plan.filter.functions.rdfterm;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Module for binding the supported SPARQL RDF Term functions</p>
 *
 */
public final class RDFTermFunctions extends AbstractModule {
	@Override
	protected void configure() {
		// Every newSetBinder call for Function reaches the same set, so each line adds a member
		// rather than replacing the set. Singleton scope gives one shared instance per injector.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(BNodeFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IRIFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsNumeric.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrDt.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLang.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(STRUUID.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UUIDFunction.class).in(Singleton.class);
	}
}
