package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserPermission;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for the user permission command.</p>
 */
@CommandLineInterface(application = "user permission")
final class UserPermissionImpl extends PermissionImpl<UserPermission> {
	
	@Inject
	protected UserPermissionImpl(PasswordReader passwordReader) {
		super(UserPermission.class, passwordReader);
	}


	@Override
	protected void runAdmin(UserPermission arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		// A ResourceNotFoundException from any of the lookups is reported as an unknown user.
		try {
			// Keys are role names plus the bracketed username; each value is the set of
			// permissions shown under that key.
			Map allPermissions = new HashMap();
			Set userPerms = new HashSet(getDbms().getPermissionManager().getUserPerms(arguments.getPermissionUsername()));
			Set effectiveUserPerms = new HashSet(getDbms().getPermissionManager().getEffectiveUserPerms(arguments.getPermissionUsername()));
			// Brackets keep the user's own entry separate from a role that has the same name as
			// the user.
			String bracketedUsername = "[" + arguments.getPermissionUsername() + "]";
			for (String role : new HashSet<String>(getDbms().getUserManager().getUserRoles(arguments.getPermissionUsername()))) {
				Set rolePerms = new HashSet(getDbms().getPermissionManager().getRolePerms(role));
				allPermissions.put(role, rolePerms);
				/*
				 * Since we're going to print the user permissions as a set, we
				 * need to remove all the permissions from the role. We don't
				 * subtract the permissions directly from the user as we don't
				 * want to print the case where the user is redundantly
				 * assigned a permission that is also assigned to the role. If
				 * there are any permissions assigned to the role then they are
				 * displayed under the role (above). If those same permissions
				 * are being returned from getEffectiveUserPerms, it means that
				 * they are also (or only) assigned directly to the user. In the
				 * latter case, they need to be in the permission set,
				 * otherwise, the user permissions are not fully reported.
				 */
				effectiveUserPerms.removeAll(rolePerms);
			}
			// The user's entry holds the direct permissions plus any effective permissions not
			// already shown under one of the roles.
			userPerms.addAll(effectiveUserPerms);
			allPermissions.put(bracketedUsername, userPerms);
			System.out.println();
			System.out.println(get("user.permission.header",
					arguments.getPermissionUsername()));
			System.out.println();
			printPermissions(allPermissions, arguments.getFormat(), true);
			System.out.println();
		} catch (ResourceNotFoundException e) {
			throw new CliException(get("user.permission.no.such.user", arguments.getPermissionUsername()));
		}

	}

}
