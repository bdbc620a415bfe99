/*
 * Guice module that adds five hash functions to the multibound set of Function implementations,
 * each bound as a singleton.
 */
package com.clarkparsia.stardog.plan.filter.functions.hash;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the hash functions.
 */
public final class HashFunctions extends AbstractModule {

	@Override
	protected void configure() {
		// Every newSetBinder call for Function.class on this binder adds to the same set, so each
		// line contributes one more element.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MD5Function.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA1Function.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA256Function.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA384.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA512Function.class).in(Singleton.class);
	}
}
