/*
 * Removes one permission from a role; it mirrors the grant command. The action and the resource
 * type are read from the command's text and checked first, and either failing ends the command
 * with a message that names the bad text. The resource name is then taken from the same object
 * text. The permission manager's errors are turned into CliException messages.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RoleRevoke;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application="role revoke")
final class RoleRevokeImpl extends AdminSecureCmd<RoleRevoke> {

	@Inject
	protected RoleRevokeImpl(PasswordReader theReader) {
		super(RoleRevoke.class, theReader);
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RoleRevoke theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		// A null lookup result means an unrecognised action, so the command stops before any
		// server call.
		final ActionType action = findActionType(theCmd.getAction());

		if (action == null) {
			throw new CliException(get("role.revoke.invalid.action", theCmd.getAction()));
		}

		final ResourceType type = findResourceType(theCmd.getObject());

		if (type == null) {
			throw new CliException(get("role.revoke.invalid.resource.type", theCmd.getObject()));
		}

		// The name is taken from the same object text that produced the resource type.
		final String res = extractResourceName(theCmd.getObject());
		
		try {
			getDbms().getPermissionManager().deleteRolePerm(theCmd.getSubject(), action, type, res);

			System.out.println(get("role.revoke.success"));
		} catch (ResourceNotFoundException e) {
			// A missing role or resource keeps the server's own message.
			throw new CliException(e.getMessage());
		} catch (ResourceExistsException e) {
			// A ResourceExistsException from the delete is reported with the "permission does not
			// exist" message.
			throw new CliException(get("role.revoke.permission.not.exist", theCmd.getSubject()));
		}
	}
}
