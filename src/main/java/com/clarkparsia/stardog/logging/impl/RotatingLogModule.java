/*
 * Adds the size-based and time-based rotation strategy factories, each as a singleton, to one
 * Guice multibound set of FileRotationStrategyFactory.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.stardog.logging.FileRotationStrategyFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class RotatingLogModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class).addBinding()
                .to(SizeRotationStrategyFactory.class).in(Singleton.class);

        // Calling newSetBinder again for the same type adds to the same set; it does not replace
        // the first binding.
        Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class).addBinding()
                .to(TimeRotationStrategyFactory.class).in(Singleton.class);
    }
}
