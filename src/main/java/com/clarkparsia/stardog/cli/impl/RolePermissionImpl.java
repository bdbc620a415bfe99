/*
 * Prints the permissions held by one role, between blank lines and under a header that names the
 * role. The permission list comes from the permission manager, and the shared permission printer
 * formats it in the chosen output format. An unknown role becomes a CliException that names it.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RolePermission;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application="role permission")
final class RolePermissionImpl extends PermissionImpl<RolePermission> {

	@Inject
	protected RolePermissionImpl(PasswordReader theReader) {
		super(RolePermission.class, theReader);
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RolePermission theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		try {
			System.out.println();
			System.out.println(get("role.permission.header", theCmd.getRole()));
			System.out.println();
			
			// The permissions are fetched after the header is printed, so an unknown role still
			// leaves the header on screen before the error.
			printPermissionList(getDbms().getPermissionManager().getRolePerms(theCmd.getRole()), theCmd.getFormat());

			System.out.println();
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(get("role.permission.no.such.role", theCmd.getRole()));
		}
	}
}
