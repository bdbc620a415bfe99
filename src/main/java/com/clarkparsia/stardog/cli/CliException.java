package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.StardogException;

/**
 * <p>Exception thrown when a command line command fails. Its message is what the user sees. It is a
 * StardogException, so commands may throw it from their database operations.</p>
 */
public class CliException extends StardogException {

	/**
	 * Create a new CliException
	 *
	 * @param theMessage the message shown to the user
	 */
	public CliException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Create a new CliException
	 *
	 * @param theCause the original throwable being wrapped; the message becomes its toString()
	 */
	public CliException(final Throwable theCause) {
		super(theCause);
	}
}
