/*
 * A Guice module that adds nine date and time function classes to a Multibinder set of Function,
 * so that the set can be injected as a whole. Each configure line calls newSetBinder for the same
 * Function key. Guice merges these calls into one set, and each addBinding adds one more entry to
 * it.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Module for Datetime-related functions.
 */
public final class DatetimeFunctions extends AbstractModule {
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Year.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Month.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Day.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Hours.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Minutes.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Seconds.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Timezone.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tz.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Now.class);
	}
}
