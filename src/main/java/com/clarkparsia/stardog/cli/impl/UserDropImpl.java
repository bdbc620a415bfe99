/*
 * Deletes the named user through the server's user manager and prints a confirmation; a missing
 * user or a refused deletion becomes a CliException.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserDrop;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for the user drop command.</p>
 */
@CommandLineInterface(application = "user drop")
final class UserDropImpl extends AdminSecureCmd<UserDrop> {
	@Inject
	protected UserDropImpl(PasswordReader passwordReader) {
		super(UserDrop.class, passwordReader);
	}

	@Override
	protected void runAdmin(UserDrop arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		try {
			getDbms().getUserManager().deleteUser(arguments.getDropUsername());
			System.out.println(get("user.drop.success", arguments.getDropUsername()));
		} catch (ResourceNotFoundException e) {
			throw new CliException(get("user.drop.no.such.user", arguments.getDropUsername()));
		} catch (OperationNotSupportedException e) {
			throw new CliException(get("user.drop.not.permitted", e.getMessage()));
		}

	}

}
