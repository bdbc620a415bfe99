/*
 * Deletes a security role by name, optionally forcing the delete even when the role is in use. Two
 * expected failures are turned into CLI errors with their own messages: the role does not exist,
 * or the role is still in use. The in-use message depends on whether force was asked for.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RoleDrop;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application="role drop")
final class RoleDropImpl extends AdminSecureCmd<RoleDrop> {

	@Inject
	protected RoleDropImpl(PasswordReader theReader) {
		super(RoleDrop.class, theReader);
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RoleDrop theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		try {
			// The force flag is passed to the role manager, which decides whether a role that is
			// still assigned can be removed.
			getDbms().getRoleManager().deleteRole(theCmd.getRole(), theCmd.isForce());

			System.out.println(get("role.drop.success", theCmd.getRole()));
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(get("role.drop.no.such.role", theCmd.getRole()));
		}
		catch (ResourceInUseException e) {
			// An in-use error even with force set gets its own message, so the user is not told to
			// retry with force.
			if (theCmd.isForce()) {
				throw new CliException(get("role.drop.in.use.after.force", theCmd.getRole()));
			}

			throw new CliException(get("role.drop.in.use.no.force", theCmd.getRole()));
		}
	}
}
