/*
 * Declares the options of the server start command, which the JewelCLI library reads from these
 * annotations to parse the command line into an implementation of this interface. The two port
 * getters return boxed Integers, and each falls back to its declared default when its flag is
 * absent. The two boolean options let the HTTP side or its documentation be switched off.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.StardogCLICmd;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * <p>
 * CLI interface for the server app operation.
 * </p>
 */
@Man(text = "Starts Stardog Server.\nServer answers SNARL and HTTP protocols on ports 5820 and 5822, respectively.\n" +
        "Different ports specified using --snarl and --http. HTTP interface may be disabled with --no-http.")
@CommandLineInterface(application = "server start")
public interface Server extends StardogCLICmd {

    /**
     * The default string "5820" is converted to an Integer by the library, so callers get a number
     * whether or not --snarl was given.
     */
    @Option(longName = "snarl", description = "Provide SNARL protocol port", defaultValue = "5820")
    Integer getSNARLPort();

    @Option(longName = "http", description = "Provide HTTP protocol port", defaultValue = "5822")
    Integer getHTTPPort();

    /**
     * A value-less option: the getter reports whether --no-http appeared on the command line.
     */
    @Option(longName = "no-http", description = "Disable HTTP protocol")
    boolean isNoHTTP();

    @Option(longName = "no-docs", description = "Disable serving Stardog documentation as static files in the HTTP server.")
    boolean isNoDocs();
}
