/*
 * Lists the database names known to the DBMS in sorted order as a one-column text table, or prints
 * a notice when there are none. A denied permission and other security failures become
 * CliExceptions with fixed messages, and other database errors are wrapped.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.List;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.util.AbstractTabularOutput;
import com.clarkparsia.stardog.util.TextTabularOutput;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.LinkedList;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * CLI for listing the databases
 */
@CommandLineInterface(application="list")
final class ListImpl extends AdminSecureCmd<List> {
	@Inject
	protected ListImpl(final PasswordReader thePasswordReader) {
		super(List.class, thePasswordReader);
	}

	@Override
	protected void runAdmin(final List theCmd) throws ArgumentValidationException, CliException {
		try {
			// The names are copied into a LinkedList so they can be sorted in place, whatever
			// collection list() returns.
			java.util.List<String> aDBs = new LinkedList<String>(getDbms().list());
			Collections.sort(aDBs);
			
			if (aDBs.isEmpty()) {
				System.out.println(get("list.no.databases"));
			}
			else {
				AbstractTabularOutput aTable = new TextTabularOutput(System.out, new String[] {
						"Databases"
				});
						
				for (String aDB : aDBs) {
					aTable.addRow(new Object[] {
							aDB
					});
				}
				
				aTable.output();
			}
		}
		catch (final StardogAuthorizationException e) {
			// A denied permission gets its own message, and other security failures get the
			// generic one below.
			throw new CliException(get("auth.permission.denied"));
		}
        catch (final StardogSecurityException e) {
            throw new CliException(get("auth.generic.failure"));
        } catch (final StardogException ex) {
            throw new CliException(ex);
        }
	}
}
