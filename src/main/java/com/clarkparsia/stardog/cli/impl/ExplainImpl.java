/*
 * Prints the evaluation plan of a query that is given inline or read from a UTF-8 file. CliUtil
 * cleans the query text, which is echoed, then given the connection's namespace prefixes, and then
 * passed to the connection, whose explain output is printed.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.ExplainCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.inject.Inject;

import java.io.IOException;

/**
 * Prints the query plan of a query
 */
final class ExplainImpl extends StardogConnCmd<ExplainCmd> {
	@Inject
	ExplainImpl(final PasswordReader thePasswordReader) {
		super(ExplainCmd.class, thePasswordReader);
	}

	@Override
	protected void execute(final ExplainCmd theCmd, final Connection theConn) throws StardogException {
		String aQuery = null;

		// When both are given, the inline query wins over the file.
		if (theCmd.isQuery()) {
			aQuery = theCmd.getQuery();
		}
		else if (theCmd.isFile()) {
			if (!theCmd.getFile().exists()) {
				throw new CliException(get("explain.error.nofile"));
			}

			try {
				aQuery = Files.toString(theCmd.getFile(), Charsets.UTF_8);
			} catch (IOException e) {
				throw new CliException(e);
			}
		}
		else {
			throw new CliException(get("explain.error.noquery"));
		}

		aQuery = CliUtil.cleanQuery(aQuery);

		System.out.println(get("explain.msg.exec", aQuery));
		System.out.println();

		// Prefixes are added only after the echo, so the printed query shows the user's own text
		// without them.
		aQuery = CliUtil.prependPrefixes(aQuery, theConn.namespaces());

		System.out.println(get("explain.msg.result"));
		System.out.println(theConn.query(aQuery).explain());
	}
}
