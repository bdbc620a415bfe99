/*
 * Prints help for the command line client. With no subcommand, perform shows a banner, the usage
 * line and the sorted command names; otherwise it resolves the words with CLI.cliForCommand
 * against the injected command set and prints that command's help, or, for a single unmatched
 * word, the commands CLIBase reports as partial matches. Calling setStardogScript before perform
 * adds the script name and global arguments to the banner.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.cli.CLI;
import com.clarkparsia.stardog.cli.CLIBase;
import com.clarkparsia.stardog.cli.CliMatch;
import com.clarkparsia.stardog.cli.HelpCmd;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * Prints usage information for the client and its commands
 */
public final class HelpImpl implements CliCommand<HelpCmd> {
	
	/**
	 * Set of all commands.
	 */
	private final Set<CliCommand> commands;
	/**
	 * Stays null until setStardogScript is called, and while it is null the banner prints no usage
	 * line.
	 */
	private String scriptName;
	/**
	 * Empty when no globals are given; otherwise they are joined with ", ", so "a" and "b" give
	 * "a, b".
	 */
	private String globalCommands;

	@Inject
	public HelpImpl(final Set<CliCommand> theCommands) {
		commands = theCommands;
	}
	
	public void setStardogScript(String scriptName, String... globals) {
		this.scriptName = scriptName;
		if (globals.length == 0) {
			globalCommands = "";
		}
		else {
			globalCommands = Joiner.on(", ").join(globals);
		}
	}
	
	@Override
	public void perform(HelpCmd theCmd) {
		List<String> aSubs = theCmd.getSubCommands();
		if (aSubs == null || aSubs.size() == 0) {
			// Print the usage of the stardog command itself (not a subcommand)
			System.out.println("Stardog " + Stardog.VERSION + " command line client\n");
			System.out.println("Type 'help <cmd>' or '<cmd> -h/--help' to print the usage information for a specific command\n");
			
			if (scriptName != null) {
				// A non-empty global list selects the usage form that includes [global args].
				if (globalCommands != null && !globalCommands.equals("")) {
					System.out.println("Type " + scriptName + " [global args] [subcommand] [args]'\n");
					System.out.println("The global commands are " + globalCommands + ". See docs for more info.\n");
				}
				else {
					System.out.println("Type " + scriptName + " [subcommand] [args]'\n");						
				}
			}
			
			System.out.println(commandList());
					
			System.out.println("For more information on this library, visit the home page at http://product.example/docs/");
			System.out.println("For information on Stardog, please visit http://product.example");
		}
		else {
			CliMatch aMatch = CLI.cliForCommand(aSubs.toArray(new String[] {}), commands);
			
			if (aMatch == null) {
				// Partial matches are looked up only for a single word; input of several words
				// goes straight to the unknown-command message, which quotes only the first word.
				if (aSubs.size() == 1) {
					List<Class<?>> aAlts = CLIBase.clisForCommand(aSubs.get(0), commands);
					
					if (!aAlts.isEmpty()) {
						System.out.print("Following " + "commands match '" + aSubs.get(0) + "':\n\t");
						
						System.out.println(Joiner.on("\n\t").join(Iterables.transform(aAlts, new Function<Class<?>, String>() {
									@Override
									public String apply(Class<?> from) {
										return CLIBase.cmdName(from);
									}})));
						
						System.out.println("Type 'help' with full command name for more information.");
						
						return;
					}
				}
				
				System.out.println("Unknown command '" + aSubs.get(0) + "'");
				System.out.println("Type 'help' for usage information.");
				
			}
			else {
				// aMatch.create() builds the matched command's interface, which supplies the help
				// text.
				System.out.println(aMatch.create().getHelpMessage());
			}
		}
	}
	
    /**
     * Names come from the CommandLineInterface annotation on each command's cli class, and
     * commands whose class lacks the annotation are left out. The TreeSet sorts the names and
     * drops duplicates, and each name goes on its own tab-indented line.
     */
    public String commandList() {
        StringBuilder aList = new StringBuilder();
        aList.append("Available commands:\n");
        aList.append("\t");

        SortedSet<String> aNames = Sets.newTreeSet();
        
        for(CliCommand c : commands) {
            Class cli = c.cli();
            if (cli.isAnnotationPresent(CommandLineInterface.class)) {
                aNames.add(((CommandLineInterface)cli.getAnnotation(CommandLineInterface.class)).application());
            }
        }
        
        Joiner.on("\n\t").appendTo(aList, aNames);
        aList.append("\n");
        return aList.toString();
    }	
	
    @Override
	public Class<HelpCmd> cli() {
		return HelpCmd.class;
	}
}
