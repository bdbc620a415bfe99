/*
 * The 'remove' command. DataCmd's graph and file options choose what to drop, and the -a flag asks
 * for all data.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@CommandLineInterface(application = "remove")
@Man(text = "Removes data from database; " +
            "if named graphs are specified, it drops them; " +
            "if files are specified, it removes matching triples; " +
            "if both are specified, it removes both.")
public interface RemoveCmd extends DataCmd {

    /**
     * Defaults to false, so the whole database is cleared only when -a is passed explicitly.
     */
    @Option(shortName = "a", longName = "all", description = "Remove all data in database.", defaultValue = "false")
    @Flag
    public boolean isAll();
}
