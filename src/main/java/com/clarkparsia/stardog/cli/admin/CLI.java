/*
 * Entry point of the stardog-admin tool. main first turns leading --disable-security and
 * --home=<dir> arguments into system properties, then checks the home directory, then builds a
 * Guice injector from all Stardog modules. It then gets this class with every command bound under
 * AdminCli and runs the remaining arguments through the inherited execute. The order matters,
 * because the home check reads the stardog.home property that --home sets. A failed check prints a
 * message and exits with status 1, and a negative result from execute becomes the exit status.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.StardogModules;
import com.clarkparsia.stardog.cli.CLIBase;
import com.clarkparsia.stardog.cli.impl.CliCommand;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

public class CLI extends CLIBase {

	public static final String DISABLE_SECURITY_FLAG = "--disable-security";
	public static final String HOME_FLAG = "--home";

	/**
	 * Guice supplies the set of commands registered under the AdminCli binding annotation. The
	 * tool name and the three global flag names go to the base class with them.
	 */
	@Inject
	CLI(@AdminCli Set<CliCommand> theCmds) {
		super(theCmds, "stardog-admin", HOME_FLAG, DISABLE_SECURITY_FLAG, "--logfile");
	}

	private static boolean isDisableSecurityFlag(String theArg) {
		return theArg.equals(DISABLE_SECURITY_FLAG);
	}

	private static boolean isHomeFlag(String theArg) {
		// This is a prefix test, so '--home=/srv/data' and also '--homedir' count as the home
		// flag; parseHomeValue then rejects the latter.
		return theArg.startsWith(HOME_FLAG);
	}

	private static String parseHomeValue(String theArg) {
		// Only the '=' form is accepted: a bare '--home' prints a message and exits with status 1,
		// so '--home /path' given as two arguments stops the tool.
		if (!theArg.startsWith(HOME_FLAG + "=")) {
			System.out.println("Value missing for " + HOME_FLAG);
			System.exit(1);
		}

		// Skips the six-character flag and the '=': for '--home=/srv/data' the cut starts at index
		// 7 and yields '/srv/data'.
		return theArg.substring(HOME_FLAG.length() + 1);
	}

	private static void checkStardogHome() {
		// system property first, then the environment, then the working directory
		String aHome = System.getProperty("stardog.home") != null ? System.getProperty("stardog.home")
		               : System.getenv("STARDOG_HOME") != null ? System.getenv("STARDOG_HOME") : System.getProperty("user.dir");
		File f = new File(aHome);

		// Each check below prints the absolute path and exits with status 1 on failure, so code
		// after this method can assume an existing, readable, writeable directory.
		if (!f.exists()) {
			System.out.println(String.format("STARDOG_HOME directory '%s' does not exist", f.getAbsolutePath()));
			System.exit(1);
		}

		if (!f.isDirectory()) {
			System.out.println(String.format("STARDOG_HOME directory '%s' is not a directory", f.getAbsolutePath()));
			System.exit(1);
		}

		if (!f.canRead()) {
			System.out.println(String.format("STARDOG_HOME directory '%s' is not readable by the current user", f.getAbsolutePath()));
			System.exit(1);
		}

		if (!f.canWrite()) {
			System.out.println(String.format("STARDOG_HOME directory '%s' is not writeable by the current user", f.getAbsolutePath()));
			System.exit(1);
		}

		// Beyond the permission bits, creating and deleting a real temp file shows a file can
		// actually be made there; an IOException is reported as not writeable.
		try {
			final File aTempFile = File.createTempFile("stardog", ".tmp", f);
			aTempFile.delete();
		}
		catch (IOException e) {
			System.out.println(String.format("STARDOG_HOME directory '%s' is not writeable by the current user", f.getAbsolutePath()));
			System.exit(1);
		}
	}

	/**
	 * Returns the arguments with the leading {@link #HOME_FLAG} and/or {@link #DISABLE_SECURITY_FLAG} removed.
	 * The values of the flags are stored in System properties.
	 *
	 * @param theArgs arguments to filter
	 * @return arguments with the flags removed
	 */
	private static String[] stripGlobalFlags(String[] theArgs) {
		java.util.List<String> aRetList = new LinkedList<String>();

		// Once the first ordinary argument is seen, every later one is kept as is. For example,
		// ['--home=/a', 'create', '--disable-security'] sets stardog.home to '/a' and returns
		// ['create', '--disable-security']. A repeated leading --home overwrites the earlier
		// value.
		boolean done = false;
		for (String arg : theArgs) {
			if (!done && isDisableSecurityFlag(arg)) {
				System.getProperties().setProperty("disableSecurity", "true");
			}
			else if (!done && isHomeFlag(arg)) {
				System.getProperties().setProperty("stardog.home", parseHomeValue(arg));
			}
			else {
				done = true;
				aRetList.add(arg);
			}
		}

		return aRetList.toArray(new String[aRetList.size()]);
	}

	public static void main(final String[] theArgs) throws Exception {
		// Must run before checkStardogHome, which reads the stardog.home property this call may
		// set.
		String[] aArgs = stripGlobalFlags(theArgs);

		checkStardogHome();

		Injector aInjector = Guice.createInjector(StardogModules.all());

		CLI aCLI = aInjector.getInstance(CLI.class);
		int aReturn = aCLI.execute(aArgs);

		// Only a negative result ends the JVM explicitly; zero or a positive result lets main
		// return normally.
		if (aReturn < 0) {
			System.exit(aReturn);
		}
	}
}
