/*
 * Small stand-in for the JewelCLI command-line parser library (uk.co.flamingpenguin.jewel.cli),
 * written from the callers in this project.
 */
package uk.co.flamingpenguin.jewel.cli;

/**
 * Thrown when the arguments do not fit the command interface (unknown or missing options, bad
 * values) or when help was requested; the message says what went wrong.
 */
public class ArgumentValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ArgumentValidationException(final String theMessage) {
		super(theMessage);
	}
}
