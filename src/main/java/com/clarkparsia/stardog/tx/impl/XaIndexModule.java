/*
 * Guice module that contributes four command factories (clear-all, add, remove, clear-context) to
 * a set binding of CommandFactory. It also installs an assisted-inject factory so
 * XaIndexConnectionFactory creates XaIndexConnectionImpl: the resource id, log and connection are
 * supplied by the caller, and ResourceManager is injected.
 */
package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.xa.XaIndexConnection;
import com.clarkparsia.stardog.tx.xa.XaIndexConnectionFactory;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>A Guice module for XA index connections</p>
 */
public class XaIndexModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		// Each newSetBinder call for the same type adds to one shared set, so all four factories
		// end up together.
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(ClearAllCommandFactory.class);
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(AddCommandFactory.class);
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(RemoveCommandFactory.class);
		Multibinder.newSetBinder(binder(), CommandFactory.class).addBinding().to(ClearContextCommandFactory.class);
		
		install(new FactoryModuleBuilder()
				.implement(XaIndexConnection.class, XaIndexConnectionImpl.class)
				.build(XaIndexConnectionFactory.class));
	}
	
	/**
	 * Lets code outside this package refer to the package-private implementation class.
	 */
	public static Class<? extends XaIndexConnection> getConnectionImpl() {
		return XaIndexConnectionImpl.class;
	}
}
