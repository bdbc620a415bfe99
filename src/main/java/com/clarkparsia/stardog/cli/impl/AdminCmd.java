/*
 * Abstract base that narrows commands to Admin argument types and passes the type and password
 * reader to StardogCmd.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Admin;

/**
 * <p>Base command for all administrative commands</p>
 */
abstract class AdminCmd<T extends Admin> extends StardogCmd<T> {
	
	protected AdminCmd(final Class<T> cmdType, final PasswordReader reader) {
		super(cmdType, reader);
	}
}
