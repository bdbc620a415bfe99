/*
 * Contract for one command: cli() gives the JewelCLI options interface to parse arguments into,
 * and perform runs the command on the parsed result.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.Help;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

/**
 * <p>
 * Interface for perform operation. 
 * </p>
 *
 */
public interface CliCommand<T extends Help> {

	void perform(T cmd) throws ArgumentValidationException, CliException;

	Class<T> cli();
}
