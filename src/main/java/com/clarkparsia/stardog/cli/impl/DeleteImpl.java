/*
 * Drops one named database as an admin command. A blank name only prints a message; otherwise the
 * DBMS drops it and a success line is printed. Failures become CliExceptions.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Delete;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * CLI for dropping a database
 */
@CommandLineInterface(application="drop")
final class DeleteImpl extends AdminSecureCmd<Delete> {
	@Inject
	protected DeleteImpl(final PasswordReader thePasswordReader) {
		super(Delete.class, thePasswordReader);
	}

	@Override
	protected void runAdmin(final Delete theCmd) throws ArgumentValidationException, CliException {
		final String aDB = theCmd.getName();
		
		// A null or whitespace-only name prints a message and returns without throwing.
		if ((aDB == null) || aDB.trim().equals("")) {
			System.out.println(get("delete.error.noname"));
			return;
		}
		
		try {
			getDbms().drop(aDB);
			// Printed only when drop returns without throwing.
			System.out.println(get("delete.msg.success", aDB));
		}
		catch (StardogAuthorizationException e) {
			// Checked before the broader security catch, so an authorization failure shows the
			// permission message; the original exception is not kept.
			throw new CliException(get("auth.permission.denied"));
		}
        catch (StardogSecurityException e) {
            throw new CliException(get("auth.generic.failure"));
        } catch (StardogException ex) {
            // Other Stardog errors are wrapped with their cause, unlike the two security cases,
            // which keep only a message.
            throw new CliException(ex);
        }
	}
}
