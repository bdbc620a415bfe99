package com.clarkparsia.stardog.cli;

/**
 * <p>A super-type for Stardog command line commands.  The stardog specific commands should extend this interface.</p>
 *
 */
public interface StardogCLICmd extends Help {
}
