/*
 * Prints the size that the connection reports for the database; the inherited perform parses the
 * connection string, authenticates, connects and closes the connection, so only execute is defined
 * here.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.SizeCmd;
import com.google.inject.Inject;

import java.text.NumberFormat;

final class SizeImpl extends StardogConnCmd<SizeCmd> {

	@Inject
	SizeImpl(final PasswordReader reader) {
		// The reader is handed to the inherited perform, which uses it when the password must be
		// asked for.
		super(SizeCmd.class, reader);
	}
	
	@Override
	protected void execute(final SizeCmd size, final Connection aConn) throws StardogException {
		// Uses the default locale's grouping, so 1234567 prints as "1,234,567" in an English
		// locale.
		final NumberFormat fmt = NumberFormat.getNumberInstance();
		System.out.println(get("size.msg.results", fmt.format(aConn.size())));
	}
}
