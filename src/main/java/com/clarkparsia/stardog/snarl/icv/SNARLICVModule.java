/*
 * Guice module that installs the ICV client module and the ICV server module together, so
 * installing this one module brings in both sets of bindings.
 */
package com.clarkparsia.stardog.snarl.icv;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.snarl.icv.client.ICVSNARLClientModule;
import com.clarkparsia.stardog.snarl.icv.server.ICVSNARLServerModule;
import com.google.inject.AbstractModule;

public final class SNARLICVModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {
		install(new ICVSNARLClientModule());
		install(new ICVSNARLServerModule());
	}
}
