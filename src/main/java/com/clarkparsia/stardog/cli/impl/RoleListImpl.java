/*
 * Lists all security roles, sorted by name, as a table whose format is chosen by the user. With
 * the all option the table gains a second column holding each role's users. A failure to read one
 * role's users leaves that cell empty and does not stop the listing.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.RoleList;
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

@CommandLineInterface(application="role list")
final class RoleListImpl extends AdminSecureCmd<RoleList> {

	/**
	 * This is the single-column header used when users are not shown; its length also sets the row
	 * width.
	 */
	private static final String[] headers = new String[] { "Role" };
	private static final String[] headersWithUsers = new String[] { "Role", "Users" };

	@Inject
	protected RoleListImpl(PasswordReader theReader) {
		super(RoleList.class, theReader);
	}

	/**
	 * Fills column 1 of the row with the role's users, joined by commas with no spaces; for
	 * example users alice and bob give "alice,bob". If the lookup throws a StardogException, or
	 * the role has no users, the cell is the empty string. The row must have at least two slots,
	 * which the all-columns header guarantees.
	 */
	private void fillUsers(final String role, final Object[] r) {
		Collection<String> users = Collections.emptyList();

		try {
			users = getDbms().getRoleManager().getUsersWithRole(role);
		}
		catch (StardogException e) {
			// doesn't matter
		}

		int cnt = 1;

		StringBuffer sb = new StringBuffer();

		boolean first = true;

		for (String p : users) {
			if (!first) {
				sb.append(",");
			}

			first = false;

			sb.append(p);
		}

		r[cnt++] = sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected void runAdmin(final RoleList theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		// The choice of header decides the row width, so fillUsers is called only when the wider
		// header is in use.
		final String[] heads = theCmd.isAll() ? headersWithUsers : headers;

		final AbstractTabularOutput ato = TabularOutputFactory.createTabularOutput(theCmd.getFormat(), System.out, heads);

		List<String> roles = Lists.newArrayList(getDbms().getRoleManager().getAllRoles());

		// Sorting a copy gives a stable alphabetical order whatever order the role manager
		// returns.
		Collections.sort(roles);

		for (String s : roles) {
			final Object[] row = new Object[heads.length];

			row[0] = s;

			if (theCmd.isAll()) {
				fillUsers(s, row);
			}

			ato.addRow(row);
		}

		// Rows are buffered and written only here, so nothing appears until every role has been
		// processed.
		ato.output();
	}
}
