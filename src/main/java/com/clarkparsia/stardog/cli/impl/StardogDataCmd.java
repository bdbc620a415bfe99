/*
 * Abstract base for data-manipulation commands; it only restricts the argument type to DataCmd and
 * forwards constructor arguments to StardogConnCmd.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.DataCmd;
import com.clarkparsia.stardog.cli.PasswordReader;

/**
 * <p>Base command for Stardog data manipulation operations.</p>
 */
public abstract class StardogDataCmd<T extends DataCmd> extends StardogConnCmd<T> {

	protected StardogDataCmd(Class<T> cmdType, PasswordReader reader) {
		super(cmdType, reader);
	}
}
