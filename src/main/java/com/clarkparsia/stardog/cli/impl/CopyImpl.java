/*
 * Copies an existing database under a new name, using the admin DBMS connection that the
 * AdminSecureCmd base class supplies. runAdmin checks both names, asks the DBMS to copy, and
 * reports the result on standard output; a failed copy prints a message and is then rethrown as a
 * CliException.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Copy;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * CLI for copying a database to a new name
 */
@CommandLineInterface(application="copy")
final class CopyImpl extends AdminSecureCmd<Copy> {
	@Inject
	protected CopyImpl(final PasswordReader thePasswordReader) {
		super(Copy.class, thePasswordReader);
	}

	@Override
	protected void runAdmin(final Copy theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		final String aFrom = theCmd.getName();
		// A null, empty or whitespace-only name prints an error and returns normally instead of
		// throwing, so the command ends without reporting a failure.
		if ((aFrom == null) || aFrom.trim().equals("")) {
			System.out.println(get("copy.error.noname"));
			return;
		}

		final String aTo = theCmd.getNewName();
		if ((aTo == null) || aTo.trim().equals("")) {
			System.out.println(get("copy.error.nonewname"));
			return;
		}

		try {
			getDbms().copy(aFrom, aTo);
			System.out.println(get("copy.success", aFrom, aTo));
		}
		catch (StardogException ex) {
			// The failure message names both databases before the cause is wrapped, so the user
			// sees which copy failed.
			System.out.println(get("copy.fail", aFrom, aTo));
			throw new CliException(ex);
		}
	}
}
