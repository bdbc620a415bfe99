/*
 * Implements the role add command: it asks the DBMS role manager, obtained through getDbms(), to
 * create the role named on the command line, then prints a localized success message.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RoleAdd;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application="role add")
final class RoleAddImpl extends AdminSecureCmd<RoleAdd> {

	@Inject
	protected RoleAddImpl(PasswordReader theReader) {
		// The command class is passed up so the superclass knows which argument interface to
		// parse.
		super(RoleAdd.class, theReader);
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RoleAdd theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		// A role that already exists is reported as a CLI error with its own message rather than a
		// security exception.
		try {
			// The success line prints only after addRole returns normally, so any exception thrown
			// here means no success message is shown.
			getDbms().getRoleManager().addRole(theCmd.getRole());

			System.out.println(get("role.add.success", theCmd.getRole()));
		} catch (ResourceExistsException e) {
			throw new CliException(get("role.add.already.exists", theCmd.getRole()));
		}
	}
}
