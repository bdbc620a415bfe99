/*
 * Guice module that wires the transaction stack: it installs the XA and XA index modules and binds
 * the command factory provider.
 */
package com.clarkparsia.stardog.tx;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.tx.cmd.CommandFactoryProvider;
import com.clarkparsia.stardog.tx.impl.XaIndexModule;
import com.clarkparsia.stardog.tx.xa.XaModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Module for binding together all the various transaction components.
 */
public final class TxModule extends AbstractModule implements StardogModule {
	protected void configure() {
		install(new XaModule());
		install(new XaIndexModule());
		// Singleton scope means every injection point shares one type-to-factory map.
		bind(CommandFactoryProvider.class).in(Singleton.class);
	}
}
