/*
 * Grants a role one permission, made of an action, a resource type and a resource name. The action
 * and the resource type are read from the command's text and checked before the permission manager
 * is called. When either is unrecognised, the command fails with a message that names the bad
 * text. If the role or resource is missing, or the permission already exists, the error is turned
 * into a CliException with a matching message.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RoleGrant;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application="role grant")
final class RoleGrantImpl extends AdminSecureCmd<RoleGrant> {

	@Inject
	protected RoleGrantImpl(PasswordReader theReader) {
		super(RoleGrant.class, theReader);
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RoleGrant theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		// A null from the lookup means the action text matched no known action, so the command
		// stops before contacting the server.
		final ActionType action = findActionType(theCmd.getAction());

		if (action == null) {
			throw new CliException(get("role.grant.invalid.action", theCmd.getAction()));
		}

		final ResourceType type = findResourceType(theCmd.getObject());

		if (type == null) {
			throw new CliException(get("role.grant.invalid.resource.type", theCmd.getObject()));
		}

		// The object text is read twice, once for its type and once for its name, so both helpers
		// must parse the same string format.
		final String res = extractResourceName(theCmd.getObject());
		
		try {
			getDbms().getPermissionManager().addRolePerm(theCmd.getSubject(), action, type, res);

			System.out.println(get("role.grant.success"));
		} catch (ResourceNotFoundException e) {
			// A missing role or resource reuses the server's message, because it already names the
			// thing that was not found.
			throw new CliException(e.getMessage());
		} catch (ResourceExistsException e) {
			// Granting a permission the role already holds is reported as an error, not as a
			// silent success.
			throw new CliException(get("role.grant.permission.already.exists", theCmd.getSubject()));
		}
	}
}
