package com.clarkparsia.stardog.cli;

/**
 * <p>Exception thrown when a command line command fails. Its message is what the user sees.</p>
 */
public class CliException extends Exception {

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
