package com.clarkparsia.stardog.cli;

import com.clarkparsia.stardog.StardogModules;
import com.clarkparsia.stardog.cli.impl.CliCommand;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Set;

/**
 * <p>The main access point to running the stardog command line tools. This finds all the commands and handles executing the correct
 * one depending on what the user wants to do.  Provides basic help functionality for accessing command line help information.</p>
 *
 */
public class CLI extends CLIBase {
    /**
     * Guice injects every bound command. "stardog" is the script name the help command shows in
     * usage text.
     */
    @Inject
    CLI(Set<CliCommand> commands) {
        super(commands, "stardog");
    }

    /**
     * Executes the Stardog CLI based on the provided args.
     * <p/>
     * If the specified {@code args} do not match a known command, or the command line cannot be parsed, a message
     * will be printed to {@code System.out} and the process will exit with a non-zero status code.
     *
     * @param   args    the args specified by the user
     * @throws  Exception   on exceptions when executing the command
     */
    public static void main(String[] args) throws Exception {
        Injector injector = Guice.createInjector(StardogModules.all());
        CLI cli = injector.getInstance(CLI.class);
        // execute returns -1 on any failure, so only failures end the process with an explicit
        // exit status. Success simply returns from main.
        int exitCode = cli.execute(args);
        if (exitCode < 0)
            System.exit(exitCode);
    }

}
