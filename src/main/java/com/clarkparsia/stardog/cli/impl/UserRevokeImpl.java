/*
 * Revokes one permission from a user. The action argument must match an ActionType, and the object
 * argument, written as type:name, must name a ResourceType; both are checked before any server
 * call. The permission manager then deletes the matching permission for the subject and a success
 * message is printed.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserRevoke;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for the user revoke command.</p>
 */
@CommandLineInterface(application = "user revoke")
final class UserRevokeImpl extends AdminSecureCmd<UserRevoke> {

	@Inject
	protected UserRevokeImpl(PasswordReader passwordReader) {
		super(UserRevoke.class, passwordReader);
	}

	@Override
	protected void runAdmin(UserRevoke arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		final ActionType action = findActionType(arguments.getAction());
		if (action == null) {
			throw new CliException(get("user.revoke.invalid.action", arguments.getAction()));
		}
		final ResourceType resourceType = findResourceType(arguments.getObject());
		if (resourceType == null) {
			throw new CliException(get("user.revoke.invalid.resource.type", arguments.getObject()));
		}
		// Null when the object carries no name after the type; it is passed to deleteUserPerm
		// unchanged.
		final String resourceName = extractResourceName(arguments.getObject());
		try {
			getDbms().getPermissionManager().deleteUserPerm(arguments.getSubject(),
					action, resourceType, resourceName);
			System.out.println(get("user.revoke.success"));
		} catch (ResourceNotFoundException e) {
			throw new CliException(e.getMessage());
		} catch (ResourceExistsException e) {
			throw new CliException(get("user.revoke.permission.not.exist",
					arguments.getSubject()));
		}

	}

}
