/*
 * Registers the ICV commands with Guice. Validate and convert join the plain CliCommand set, while
 * add, drop and remove join a separate set keyed by the AdminCli annotation, so the two command
 * groups are collected independently.
 */
package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.cli.admin.AdminCli;
import com.clarkparsia.stardog.cli.impl.CliCommand;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Defines bindings for CLI commands for the integrity constraint validator.
 */
public final class ICVCLIModule extends AbstractModule implements StardogModule {

	protected void configure() {
		final Multibinder<CliCommand> aCLIBinder = Multibinder.newSetBinder(binder(), CliCommand.class);

		aCLIBinder.addBinding().to(ICVValidateImpl.class);
		aCLIBinder.addBinding().to(ICVConvertImpl.class);

		// Giving the Multibinder an annotation creates a separate Set<CliCommand> binding from the
		// unannotated one above.
		final Multibinder<CliCommand> aAdminBinder = Multibinder.newSetBinder(binder(), CliCommand.class, AdminCli.class);
		aAdminBinder.addBinding().to(ICVAddImpl.class);
		aAdminBinder.addBinding().to(ICVDropImpl.class);
		aAdminBinder.addBinding().to(ICVRemoveImpl.class);
	}
}
