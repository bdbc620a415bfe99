/*
 * Puts a built-in help command in front of the registered commands and turns a raw argument array
 * into one command run. execute asks cliForCommand for a match, tried first by annotated name and
 * then by deprecated name, with each name treated as a token prefix of the arguments. The
 * resulting CliMatch strips the name tokens and parses the rest, and the parsed options go to the
 * command's perform. Parse and command failures are printed on standard output and return -1;
 * success returns 0.
 */
package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.cli.impl.CliCommand;
import com.clarkparsia.stardog.cli.impl.HelpImpl;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.OptionNotPresentException;

public class CLIBase {
    private static Logger logger = LoggerFactory.getLogger(CLIBase.class);
    private final List<CliCommand> cliCommands;

    /**
     * Help is added first, so findCommand tries it before any registered command. The immutable
     * list fixes that search order.
     */
    protected CLIBase(Set<CliCommand> commands, String stardogScript, String...subcommands) {
        HelpImpl helpCmd = new HelpImpl(commands);
        helpCmd.setStardogScript(stardogScript, subcommands);
        cliCommands = ImmutableList.<CliCommand>builder().add(helpCmd).addAll(commands).build();
    }

    public Iterable<CliCommand> commands() {
        return cliCommands;
    }

    /**
     * Runs the command matching the given args.
     *
     * @param args the command line arguments
     * @return 0 on success, -1 otherwise
     */
    public int execute(final String[] args) {
        // This stays 1, so the usage hint names only the first token. For 'add -x' it prints Type
        // 'help add', and for 'explain plan -z' it prints Type 'help explain'.
        int cmdLine = 1;
        boolean error = true;

        try {
            if (args.length == 0) {
                System.out.println("Type 'help' for usage information.");
            }
            else {
                CliMatch match = cliForCommand(args, cliCommands);

                if (match == null) {
                    String cmdString = args[0];
                    // For these group words the second token is reported too, unless it starts
                    // with '-'. So 'user frob' prints Unknown command 'user frob', while 'user -x'
                    // prints only 'user'.
                    if (args.length > 1 && !args[1].startsWith("-") && Lists.newArrayList("user", "role", "server", "icv", "explain").contains(args[0])) {
                        cmdString += " " + args[1];
                    }
                    System.out.println("Unknown command '" + cmdString + "'");
                    System.out.println("Type 'help' for usage information.");
                }
                else {
                    // error is cleared only after perform returns. A parse failure or a
                    // CliException skips this line, and empty args also leave error set.
                    match.command().perform(match.parseArgs(args));
                    error = false;
                }
            }
        }
        catch (ArgumentValidationException e) {
            System.out.println("Invalid or missing options:");
            System.out.println(e.getMessage());
            System.out.println("Type 'help " + Joiner.on(" ").join(Arrays.copyOfRange(args, 0, cmdLine)) + "' for usage information");
        }
        catch (OptionNotPresentException e) {
            System.out.println("Invalid or missing options:");
            System.out.println(e.getMessage());
            System.out.println("Type 'help " + Joiner.on(" ").join(Arrays.copyOfRange(args, 0, cmdLine)) + "' for usage information");
        }
        catch (CliException e) {
            // The loop peels repeated 'name:' prefixes, dotted or not, so 'a.b.Fault: c.Err: disk
            // full' becomes 'disk full'. Exception types not caught here propagate out of execute.
            String msg = e.getMessage();
            // strip leading "qualified.Name:" prefixes from the message
            while (msg.matches("^(([a-zA-Z0-9]*\\.){0,}[a-zA-Z0-9]{1,}:).*")) {
                msg = msg.substring(msg.indexOf(":") + 1).trim();
            }
            System.out.println(msg);
        }

        return error ? -1 : 0;
    }

    /**
     * A deprecated alias is tried only when no current name matches. The warning is then printed
     * before any parsing.
     */
    public static CliMatch cliForCommand(String[] args, Collection<CliCommand> commands) {
        CliCommand command = findCommand(args, commands, false);
        boolean deprecated = false;

        if (command == null) { 
            // check deprecated names
            command = findCommand(args, commands, true);
            if (command != null) {
                deprecated = true;
                Class cls = command.cli();
                System.out.format("WARNING: Command '%s' is deprecated, use '%s' instead%n", cmdDeprecatedName(cls), cmdName(cls));
            }
        }
        
        return (command == null) ? null : new CliMatch(command, deprecated);
    }

    /**
     * Returns the first command in list order whose name tokens prefix args, so when two names
     * overlap, the earlier command wins.
     */
    private static CliCommand findCommand(String[] args, Collection<CliCommand> commands, boolean deprecated) {
        for (CliCommand command : commands) {
            Class cli = command.cli();
            if (matchesSubcommands(deprecated ? cmdDeprecatedName(cli) : cmdName(cli), args)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Matching runs the other way from findCommand: the given string's tokens must prefix each
     * command's name. So 'explain' yields both the 'explain plan' and 'explain inference' classes.
     */
    public static List<Class<?>> clisForCommand(String command, Collection<CliCommand> commands) {
        List<Class<?>> clis = Lists.newArrayList();
        for (CliCommand cmd : commands) {
            Class cli = cmd.cli();
            if (matchesSubcommands(command, splitSubcommands(cmdName(cli)))) {
                clis.add(cli);
            }
        }
        return clis;
    }

    public static String cmdName(Class<?> cls) {
        String name = "";
        if (cls.isAnnotationPresent(CommandLineInterface.class)) {
            CommandLineInterface annotation = cls.getAnnotation(CommandLineInterface.class);
            name = annotation.application();
        }
        return name;
    }
    
    public static String cmdDeprecatedName(Class<?> cls) {
        String name = "";
        if (cls.isAnnotationPresent(DeprecatedName.class)) {
            DeprecatedName annotation = cls.getAnnotation(DeprecatedName.class);
            name = annotation.value();
        }
        return name;
    }

    /**
     * Each name token must equal the argument at the same position. 'explain plan' matches explain
     * plan -q x, but not the lone token explain, which is too short.
     */
    private static boolean matchesSubcommands(String cmd, String[] args) {
        String[] cmdParts = splitSubcommands(cmd);
        if (args.length < cmdParts.length) {
            return false;
        }
        for (int i = 0; i < cmdParts.length; i++) {
            if (!cmdParts[i].equals(args[i])) {
                return false;
            }
        }
        return true;
    }

    public static String[] splitSubcommands(final String cmd) {
        return cmd.split(" ");
    }
}
