package com.clarkparsia.stardog.cli.console;

import com.clarkparsia.stardog.cli.impl.StardogConsoleImpl;

/**
 * <p>
 * Interactive command shell for command line operations. 
 * </p>
 *
 */
public class StardogConsole {

	/**
	 * The command-line arguments are not used. The shell reads its commands interactively.
	 */
	public static void main(String[] args) throws Exception {
		new StardogConsoleImpl().run();
	}

}
