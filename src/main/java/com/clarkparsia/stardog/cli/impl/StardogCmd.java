/*
 * Base for command implementations. It records which CLI interface type a command parses, holds an
 * optional password reader for subclasses, and formats user messages from one shared resource
 * bundle.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.common.base.FormattingResourceBundle;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.StardogCLICmd;

public abstract class StardogCmd<T extends StardogCLICmd> implements CliCommand<T> {

	private static final FormattingResourceBundle bundle = new FormattingResourceBundle("com.clarkparsia.stardog.cli.impl.CLI");
	
	private final Class<T> cliType;
	
	protected final PasswordReader mReader;
	
	protected StardogCmd(final Class<T> cls, final PasswordReader read) {
		cliType = cls;
		
		mReader = read;
	}
	
	/**
	 * Looks up key in the bundle and fills in params. For example, get("server.error.invalidport",
	 * 70000) inserts the port into that message.
	 */
	protected String get(final String key, final Object...params) {
		return bundle.get(key, params);
	}

	@Override
	public Class<T> cli() {
		return cliType;
	}
}
