package com.clarkparsia.stardog.tx.xa;

import com.clarkparsia.stardog.StardogModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * <p>
 * Guice module binding the {@link ResourceManager} as a singleton.
 * </p>
 */
public final class XaModule extends AbstractModule implements StardogModule {
    protected void configure() {
        // Guice can call the package-private constructor, and Singleton scope keeps one shared
        // ResourceManager per injector.
        bind(ResourceManager.class).in(Singleton.class);
    }
}
