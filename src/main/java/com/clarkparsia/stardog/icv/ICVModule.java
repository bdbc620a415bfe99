/*
 * Guice module that wires ICV in. It adds ICV's connection view, property function and kernel
 * event handler to the shared multibinder sets, installs the transaction, CLI and HTTP
 * sub-modules, and binds ICVLimit.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.KernelExtension;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.http.ICVHttpModule;
import com.clarkparsia.stardog.icv.cli.impl.ICVCLIModule;
import com.clarkparsia.stardog.icv.tx.ICVXaModule;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module that contains the bindings to get access to ICV stuff
 */
public final class ICVModule extends AbstractModule implements StardogModule {

	protected void configure() {
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(ICVConnectionView.class);
		install(new ICVXaModule());
		install(new ICVCLIModule());

		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(ICVIdPropertyFunction.class);

		// Scoped as a singleton, so a single handler instance receives every kernel event.
		Multibinder.newSetBinder(binder(), KernelExtension.class).addBinding().to(ICVKernelEventHandler.class).in(Singleton.class);
		
		install(new ICVHttpModule());

		// Limits therefore come from the license, not from ICVLimit.UNLIMITED.
		bind(ICVLimit.class).to(ICVLicenseLimit.class);
	}
}
