/*
 * The 'help' command. Any words that follow it are gathered unparsed by getSubCommands.
 */
package com.clarkparsia.stardog.cli;

import java.util.List;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "help")
@Man(text = "Returns help information for Stardog CLI.")
public interface HelpCmd extends Help {

    @Unparsed
    public List<String> getSubCommands();

    public boolean isSubCommand();
}
