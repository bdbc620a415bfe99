/*
 * Guice module that only installs the SNARL admin client and server modules, adding no bindings of
 * its own.
 */
package com.clarkparsia.stardog.snarl.admin;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.snarl.admin.client.SNARLAdminClientModule;
import com.clarkparsia.stardog.snarl.admin.server.SNARLAdminServerModule;
import com.google.inject.AbstractModule;

public final class SNARLAdminModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {
		install(new SNARLAdminClientModule());
		install(new SNARLAdminServerModule());
	}
}
