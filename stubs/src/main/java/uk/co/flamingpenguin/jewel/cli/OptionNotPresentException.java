/*
 * Small stand-in for the JewelCLI command-line parser library (uk.co.flamingpenguin.jewel.cli),
 * written from the callers in this project.
 */
package uk.co.flamingpenguin.jewel.cli;

/**
 * Thrown when the getter of an absent option is called and it has no value to return (primitive
 * return type, no default).
 */
public class OptionNotPresentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OptionNotPresentException(final String theMessage) {
		super(theMessage);
	}
}
