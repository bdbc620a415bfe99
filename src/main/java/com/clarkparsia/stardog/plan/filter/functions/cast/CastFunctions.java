/*
 * Guice module that adds seven cast functions to the set of Function bindings gathered by the
 * registry, each bound in singleton scope so injection yields one shared instance per cast class.
 */
package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class CastFunctions extends AbstractModule {

	@Override
	protected void configure() {
        // Asking for the set binder of Function joins the set that the other function modules also
        // add to, rather than starting a separate set.
        final Multibinder<Function> binder = Multibinder.newSetBinder(binder(), Function.class);
        binder.addBinding().to(DoubleCast.class).in(Singleton.class);
		binder.addBinding().to(StringCast.class).in(Singleton.class);
		binder.addBinding().to(FloatCast.class).in(Singleton.class);
		binder.addBinding().to(IntegerCast.class).in(Singleton.class);
		binder.addBinding().to(DateTimeCast.class).in(Singleton.class);
		binder.addBinding().to(BooleanCast.class).in(Singleton.class);
		binder.addBinding().to(DecimalCast.class).in(Singleton.class);

	}
}
