/*
 * A Guice module that adds IndexCommandFactory to the multibound set of CommandFactory instances.
 * It also installs an assisted-inject factory, so XaSearchConnectionFactory.create builds an
 * XaSearchConnectionImpl: the injector supplies ResourceManager and IndexingStrategy, and the
 * caller supplies the @Assisted arguments.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Guice module for binding up instances of XA-enabled {@link XaSearchConnection}s.
 * </p>
 */
public class XaWaldoModule extends AbstractModule implements StardogModule {

    @Override
    protected void configure() {
        Multibinder<CommandFactory> cBinder = Multibinder.newSetBinder(binder(), CommandFactory.class);
        cBinder.addBinding().to(IndexCommandFactory.class);

        install(new FactoryModuleBuilder().implement(
                XaSearchConnection.class, XaSearchConnectionImpl.class).build(
                        XaSearchConnectionFactory.class));
    }

	/**
	 * Exposes the package-private implementation class without going through the factory.
	 */
	public static Class<? extends XaSearchConnection> getConnectionImpl() {
		return XaSearchConnectionImpl.class;
	}
}
