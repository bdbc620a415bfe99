package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.util.Providers;

import java.io.Console;

/**
 * Guice module for the command classes. Plain commands go into an unannotated set, and admin
 * commands go into a set keyed by AdminCli.
 */
public final class CLIModule extends AbstractModule implements StardogModule {
	@SuppressWarnings("unchecked")
	@Override protected void configure() {
		// System.console() is null when there is no terminal. ConsolePasswordReader.canRead then
		// reports false instead of failing here.
		binder().bind(Console.class).toProvider(Providers.<Console>of(System.console()));
		binder().bind(PasswordReader.class).to(ConsolePasswordReader.class);

		// Both sets have the same element type, and only the AdminCli annotation keeps them apart.
		Multibinder<CliCommand> sz = Multibinder.newSetBinder(binder(), CliCommand.class);
		Multibinder<CliCommand> az = Multibinder.newSetBinder(binder(), CliCommand.class, AdminCli.class);

		sz.addBinding().to(SizeImpl.class);
		sz.addBinding().to(QueryImpl.class);
		sz.addBinding().to(RemoveImpl.class);

        sz.addBinding().to(AddImpl.class);

		sz.addBinding().to(ExplainImpl.class);
		sz.addBinding().to(SearchImpl.class);
		sz.addBinding().to(ExportImpl.class);
		sz.addBinding().to(ConsistencyImpl.class);
        sz.addBinding().to(ExplainInferenceImpl.class);

		sz.addBinding().to(NamespaceListImpl.class);
		sz.addBinding().to(NamespaceAddImpl.class);
		sz.addBinding().to(NamespaceRemoveImpl.class);

		// Without security, the password command is never bound, so it is unavailable as a
		// command.
		if (Stardog.isSecurityEnabled()) {
			sz.addBinding().to(PasswdImpl.class);
		}

		az.addBinding().to(CreateImpl.class);
		az.addBinding().to(ListImpl.class);
		az.addBinding().to(DeleteImpl.class);
		az.addBinding().to(MigrateImpl.class);
		az.addBinding().to(OptimizeImpl.class);
		az.addBinding().to(ServerStartImpl.class);
		az.addBinding().to(ServerStopImpl.class);
		az.addBinding().to(OnlineImpl.class);
		az.addBinding().to(OfflineImpl.class);

		az.addBinding().to(CopyImpl.class);
		az.addBinding().to(SetImpl.class);
		az.addBinding().to(GetImpl.class);

		// User, role and permission commands exist only when security is on. PasswdImpl is in both
		// sets, so it is reachable from either entry point.
		if (Stardog.isSecurityEnabled()) {
			az.addBinding().to(UserAddImpl.class);
			az.addBinding().to(UserDropImpl.class);
			az.addBinding().to(PasswdImpl.class);
			az.addBinding().to(UserListImpl.class);
			az.addBinding().to(UserEditImpl.class);
			az.addBinding().to(RoleAddImpl.class);
			az.addBinding().to(RoleDropImpl.class);
			az.addBinding().to(RoleListImpl.class);
			az.addBinding().to(UserGrantImpl.class);
			az.addBinding().to(RoleGrantImpl.class);
			az.addBinding().to(UserRevokeImpl.class);
			az.addBinding().to(RoleRevokeImpl.class);
			az.addBinding().to(UserPermissionImpl.class);
			az.addBinding().to(RolePermissionImpl.class);
		}
	}

}
