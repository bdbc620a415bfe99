/*
 * Pairs a matched command with whether its deprecated alias matched, and turns the full argument
 * array into that command's parsed options. cmdLength counts the tokens of whichever name matched,
 * cleanArgs drops that many leading tokens, and parseArgs parses the rest with a freshly built
 * jewel Cli.
 */
package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.cli.impl.CliCommand;

import java.util.Arrays;
import java.util.List;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;

public class CliMatch {

    private final CliCommand<?> cliCommand;
    private final boolean deprecated;
    
    public CliMatch(final CliCommand<?> cliCommand, boolean deprecated) {
        this.cliCommand = cliCommand;
        this.deprecated = deprecated;
    }

    public CliCommand command() {
        return cliCommand;
    }
    
    public boolean isDeprecated() {
        return deprecated;
    }
    
    /**
     * Counts the tokens of the name the user actually typed, so the deprecated name is used when
     * that is what matched. For 'explain plan' the count is 2.
     */
    public int cmdLength() {
        Class cli = cliCommand.cli();
        String cmdName = deprecated ? CLIBase.cmdDeprecatedName(cli) : CLIBase.cmdName(cli);
        return CLIBase.splitSubcommands(cmdName).length;
    }
    
    public List<String> cleanArgs(List<String> args) throws ArgumentValidationException {
        return args.subList(cmdLength(), args.size());
    }
    
    public String[] cleanArgs(String[] args) throws ArgumentValidationException {
        return Arrays.copyOfRange(args, cmdLength(), args.length);
    }
    
    public Help parseArgs(String[] args) throws ArgumentValidationException {
        String[] cleanArgs = cleanArgs(args);
        Cli<?> cli = create();
        // The cast relies on the command interface extending Help, as the shown command interfaces
        // do.
        return (Help) cli.parseArguments(cleanArgs);
    }

    public Cli<?> create() {
        return CliFactory.createCli(cliCommand.cli());
    }
}
