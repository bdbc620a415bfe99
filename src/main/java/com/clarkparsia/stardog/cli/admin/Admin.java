/*
 * Declares the server URL option that the admin command option interfaces build on, read through
 * JewelCli getters.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.StardogCLICmd;

import uk.co.flamingpenguin.jewel.cli.Option;

public interface Admin extends StardogCLICmd {

	@Option(longName = "server", description = "URL of Stardog Server. If this option isn't specified, it\nwill be read from JVM argument 'stardog.default.cli.server'. If the JVM arg isn't\nset, the default value 'snarl://localhost:5820' is used. If server URL\nhas no explicit port value, the default port value '5820' is used.")
	String getServer();

	/**
	 * Follows the JewelCli is-method convention: true only when --server was actually given on the
	 * command line.
	 */
	boolean isServer();
}
