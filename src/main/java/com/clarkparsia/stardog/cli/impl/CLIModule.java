/*
 * Sets up Guice bindings for the command-line tool: a console provider, the console-based password
 * reader, and two separate sets of commands. Unqualified Set<CliCommand> injections receive the
 * data commands, while injections qualified with AdminCli receive the admin commands.
 * Security-related commands are added only when security is enabled at the moment configure runs,
 * so that setting must be in place before the injector is built.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.util.Providers;

import java.io.Console;

public final class CLIModule extends AbstractModule implements StardogModule {
	/**
	 * CliCommand.class is a raw type, so the set binders are built without a type check.
	 */
	@SuppressWarnings("unchecked")
	@Override protected void configure() {
		// System.console() is evaluated once, here, and may be null when no terminal is attached;
		// ConsolePasswordReader reports that case through canRead.
		binder().bind(Console.class).toProvider(Providers.<Console>of(System.console()));
		binder().bind(PasswordReader.class).to(ConsolePasswordReader.class);

		Multibinder<CliCommand> stardogCmds = Multibinder.newSetBinder(binder(), CliCommand.class);
		// The AdminCli annotation keeps this set distinct from the one above, even though both
		// hold CliCommand bindings.
		Multibinder<CliCommand> adminCmds = Multibinder.newSetBinder(binder(), CliCommand.class, AdminCli.class);

		stardogCmds.addBinding().to(SizeImpl.class);
		stardogCmds.addBinding().to(QueryImpl.class);
		stardogCmds.addBinding().to(RemoveImpl.class);

        stardogCmds.addBinding().to(AddImpl.class);

		stardogCmds.addBinding().to(ExplainImpl.class);
		stardogCmds.addBinding().to(SearchImpl.class);
		stardogCmds.addBinding().to(ExportImpl.class);
		stardogCmds.addBinding().to(ConsistencyImpl.class);
        stardogCmds.addBinding().to(ExplainInferenceImpl.class);

		stardogCmds.addBinding().to(NamespaceListImpl.class);
		stardogCmds.addBinding().to(NamespaceAddImpl.class);
		stardogCmds.addBinding().to(NamespaceRemoveImpl.class);

		// PasswdImpl is bound into both sets, so the password command exists under the data and
		// the admin commands.
		if (Stardog.isSecurityEnabled()) {
			stardogCmds.addBinding().to(PasswdImpl.class);
		}

		adminCmds.addBinding().to(CreateImpl.class);
		adminCmds.addBinding().to(ListImpl.class);
		adminCmds.addBinding().to(DeleteImpl.class);
		adminCmds.addBinding().to(MigrateImpl.class);
		adminCmds.addBinding().to(OptimizeImpl.class);
		adminCmds.addBinding().to(ServerStartImpl.class);
		adminCmds.addBinding().to(ServerStopImpl.class);
		adminCmds.addBinding().to(OnlineImpl.class);
		adminCmds.addBinding().to(OfflineImpl.class);

		adminCmds.addBinding().to(CopyImpl.class);
		adminCmds.addBinding().to(SetImpl.class);
		adminCmds.addBinding().to(GetImpl.class);

		// With security disabled, none of the user, role or permission commands are registered, so
		// they cannot be invoked at all.
		if (Stardog.isSecurityEnabled()) {
			adminCmds.addBinding().to(UserAddImpl.class);
			adminCmds.addBinding().to(UserDropImpl.class);
			adminCmds.addBinding().to(PasswdImpl.class);
			adminCmds.addBinding().to(UserListImpl.class);
			adminCmds.addBinding().to(UserEditImpl.class);
			adminCmds.addBinding().to(RoleAddImpl.class);
			adminCmds.addBinding().to(RoleDropImpl.class);
			adminCmds.addBinding().to(RoleListImpl.class);
			adminCmds.addBinding().to(UserGrantImpl.class);
			adminCmds.addBinding().to(RoleGrantImpl.class);
			adminCmds.addBinding().to(UserRevokeImpl.class);
			adminCmds.addBinding().to(RoleRevokeImpl.class);
			adminCmds.addBinding().to(UserPermissionImpl.class);
			adminCmds.addBinding().to(RolePermissionImpl.class);
		}
	}

}
