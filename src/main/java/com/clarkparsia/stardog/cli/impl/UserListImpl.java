/*
 * Prints the server's users as a table in the requested format. runAdmin sorts the user names and
 * builds one row per user with the name in column zero. When all details are requested,
 * fillUserDetails fills the superuser, enabled and roles columns. The header array chosen first
 * fixes every row's length, so rows always match the header count.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.UserList;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.util.AbstractTabularOutput;
import com.clarkparsia.stardog.util.TabularOutputFactory;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * <p>Command handler for user list command.</p>
 */
@CommandLineInterface(application = "user list")
final class UserListImpl extends AdminSecureCmd<UserList> {

	private static final String[] USERNAME_HEADERS = {"Username"};
	/**
	 * The column order here must match the order fillUserDetails writes: superuser at 1, enabled
	 * at 2, roles at 3.
	 */
	private static final String[] FULL_HEADERS = {"Username", "Superuser",
		"Enabled", "Roles"};
	
	@Inject
	protected UserListImpl(PasswordReader passwordReader) {
		super(UserList.class, passwordReader);
	}


	/**
	 * Fill in attributes for a user.
	 */
	private void fillUserDetails(String username, Object[] row) {
		// Each lookup falls back on its own: a failed call leaves false or an empty role list, so
		// one user's error degrades that row instead of aborting the listing.
		boolean superUser = false;
		boolean enabled = false;
		Collection<String> roles = Collections.emptyList();
		try {
			roles = getDbms().getUserManager().getUserRoles(username);
		} catch (StardogException ignore) {
			
		}
		try {
			superUser = getDbms().getUserManager().isSuperUser(username);
		} catch (StardogException ignore) {
			
		}
		try {
			enabled = getDbms().getUserManager().isUserEnabled(username);
		} catch (StardogException ignore) {
			
		}
		/*
		 * First column is always username.
		 */
		int current = 1;
		row[current++] = superUser;
		row[current++] = enabled;
		boolean first = true;
		StringBuffer buf = new StringBuffer();
		// Joins roles in the collection's iteration order with commas and no spaces, e.g. roles r1
		// and r2 give "r1,r2"; no roles give an empty string.
		for (String role : roles) {
			if (!first) {
				buf.append(",");
			}
			first = false;
			buf.append(role);
		}
		row[current++] = buf.toString();
	}
	
	@Override
	protected void runAdmin(UserList arguments) throws ArgumentValidationException,
			StardogSecurityException, CliException {
		String[] headers = arguments.isAll() ? FULL_HEADERS : USERNAME_HEADERS;
		AbstractTabularOutput out = TabularOutputFactory.createTabularOutput(arguments.getFormat(), System.out,
				headers);
		List<String> usernames = Lists.newArrayList(getDbms().getUserManager().getAllUsers());
		// Natural String ordering is case-sensitive, so for example "Zed" sorts before "amy".
		Collections.sort(usernames);
		for (String username : usernames) {
			final Object [] row = new Object[headers.length];
			/*
			 * First column is always username.
			 */
			row[0] = username;
			if (arguments.isAll()) {
				fillUserDetails(username, row);
			}
			out.addRow(row);
		}
		out.output();
		
	}

}
