/*
 * Creates a user through the server's user manager with the requested name and superuser flag,
 * then prints a success message. An existing name becomes a CliException, and other security
 * errors fall through to the base class's handling.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserAdd;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for the user add command.</p>
 */
@CommandLineInterface(application = "user add")
final class UserAddImpl extends AdminSecureCmd<UserAdd> {
	@Inject
	protected UserAddImpl(PasswordReader passwordReader) {
		super(UserAdd.class, passwordReader);
	}

	@Override
	protected void runAdmin(UserAdd arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		try {
			getDbms().getUserManager().addUser(arguments.getNewUsername(), arguments.isSuperUser());
			// Printed only when addUser returned without throwing.
			System.out.println(get("user.add.success", arguments.getNewUsername()));
		} catch (ResourceExistsException e) {
			throw new CliException(get("user.add.already.exists", arguments.getNewUsername()));
		}

	}

}
