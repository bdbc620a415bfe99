/*
 * Small stand-in for the JewelCLI command-line parser library (uk.co.flamingpenguin.jewel.cli),
 * written from the callers in this project.
 */
package uk.co.flamingpenguin.jewel.cli;

/**
 * Entry point: creates parsers for annotated command interfaces.
 */
public final class CliFactory {
	private CliFactory() {
	}

	public static <T> Cli<T> createCli(final Class<T> theClass) {
		return new Cli<T>(theClass);
	}

	public static <T> T parseArguments(final Class<T> theClass, final String... theArgs) throws ArgumentValidationException {
		return createCli(theClass).parseArguments(theArgs);
	}
}
