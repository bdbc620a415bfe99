/*
 * Runs an interactive loop that tokenizes each line, matches it to a command, runs it, and prints
 * any error instead of exiting. Commands come from the dependency injector with the password
 * reader rebound to the console; the server and default help commands are removed, and connect,
 * disconnect, quit and a console help are added. Connect stores an admin session and, when a
 * database is named, an open connection and its name. runCommand then injects these into later
 * commands that don't supply their own. Quit ends the loop by throwing, and the session is torn
 * down when the loop ends.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.StardogModules;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.cli.CLI;
import com.clarkparsia.stardog.cli.CLIBase;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.CliMatch;
import com.clarkparsia.stardog.cli.ConnCmd;
import com.clarkparsia.stardog.cli.Help;
import com.clarkparsia.stardog.cli.HelpCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.StardogCLICmd;
import com.clarkparsia.stardog.cli.admin.AdminSecure;
import com.clarkparsia.stardog.cli.admin.AdminSecureDatabase;
import com.clarkparsia.stardog.cli.admin.Server;
import com.clarkparsia.stardog.cli.admin.ServerStop;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Binder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jline.ArgumentCompletor;
import jline.ConsoleReader;
import jline.FileNameCompletor;
import jline.History;
import jline.SimpleCompletor;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.OptionNotPresentException;

/**
 * <p>
 * Provides an interactive console application for running Stardog command line commands.
 * </p>
 *
 */
public class StardogConsoleImpl {

	/**
	 * Pattern used to find all tokens in a line, whitespace delimited, and possibly quoted strings;
	 * a quoted string is taken without its quotes, as a shell does.
	 */
	private static final Pattern tokenPattern = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");

	/**
	 * Maps a command implementation to its CLI interface type, which is used to filter commands
	 * out by type.
	 */
	private static final Function<CliCommand, Class<?>> commandClassOf = new Function<CliCommand, Class<?>>() {
		@Override
		public Class<?> apply(final CliCommand command) {
			return command.cli();
		}
	};

	/**
	 * Maps a command to the name typed at the prompt, which is used to build the completion list.
	 */
	private static final Function<CliCommand, String> commandNameOf = new Function<CliCommand, String>() {
		@Override
		public String apply(final CliCommand input) {
			return CLIBase.cmdName(input.cli());
		}
	};

	private final ConsoleReader consoleReader;

	private final PrintStream out;

	private final List<CliCommand> commands;

	/**
	 * Admin session set by connect. Non-null means logged in, even when no database connection
	 * exists.
	 */
	private StardogDBMS dbms;

	/**
	 * Set only when the connect string named a database, and dbName is set alongside it.
	 */
	private Connection connection = null;
	
	private String dbName;

	/**
	 * Constructs a console application object
	 */
	public StardogConsoleImpl() throws IOException {

		consoleReader = new ConsoleReader();
		consoleReader.setDefaultPrompt("> ");
		consoleReader.setBellEnabled(false);
		// The history path is relative, so the file lives in the working directory the console was
		// started from.
		consoleReader.setHistory(new History(new File(".stardog_cmd_history")));
		commands = createCommands();

		final Iterable<String> commandNames = Iterables.transform(commands, commandNameOf);

		// The first word completes from command names and later words from file names. Non-strict
		// mode keeps later words completing even when earlier ones match no completor.
		ArgumentCompletor ac = new ArgumentCompletor(Arrays.asList(new SimpleCompletor(
				Iterables.toArray(commandNames, String.class)), new FileNameCompletor()));
		ac.setStrict(false);
		consoleReader.addCompletor(ac);

		out = System.out;
	}

	private List<CliCommand> createCommands() {
		// One console-backed reader is shared by the injected commands and by connect, so every
		// password prompt goes through the same line editor.
		final JLinePasswordReader passwordReader = new JLinePasswordReader(consoleReader);
		
		// The override replaces only the PasswordReader binding and keeps every other binding from
		// the standard modules.
		final Module aModule = Modules.override(Modules.combine(StardogModules.all())).with(new StardogModule() {
			@Override
			public void configure(Binder binder) {
				binder.bind(PasswordReader.class).toInstance(passwordReader);
			}
		});

		Injector injector = Guice.createInjector(aModule);

		List<CliCommand> cmds = Lists.newArrayList();

		Iterables.addAll(cmds, injector.getInstance(CLI.class).commands());
		Iterables.addAll(cmds, injector.getInstance(com.clarkparsia.stardog.cli.admin.CLI.class).commands());
		// remove the server commands and the default help command
		Iterables.removeIf(cmds, Predicates.compose(Predicates.in(Arrays.asList(Server.class, ServerStop.class, HelpCmd.class)), commandClassOf));

		// also add console-specific commands
		cmds.add(new ConnectCmdImpl(passwordReader));
		cmds.add(new DisconnectCmdImpl());
		cmds.add(new QuitCmdImpl());

		// and add the help command
		cmds.add(new HelpImpl(Sets.newHashSet(cmds)));

		// Help was built from a set copied before it was appended, so it covers every other
		// command but not itself.
		return cmds;
	}

	/**
	 * Decides how to run a command from the session state. A live connection goes to connection
	 * commands, the admin session to admin commands, and the database name to database-level admin
	 * commands, each only when the user typed none of the matching options.
	 */
	private <T extends Help> void runCommand(CliCommand<T> cliCmd, List<String> cmdArgs) throws ArgumentValidationException, StardogException, IOException {
		final boolean passConn = isConnected()
		      && cliCmd instanceof StardogConnCmd
		      && !cmdArgs.contains("-c") && !cmdArgs.contains("--connection");
		// Giving --server alone also opts out, so an explicit server target sends the command
		// through perform.
		final boolean setLogin = isLoggedIn()
				&& cliCmd instanceof AdminSecureCmd
				&& !cmdArgs.contains("-u") && !cmdArgs.contains("--username")
				&& !cmdArgs.contains("--server");
		
		// we need to set the database name
		final boolean setName = isConnected() && AdminSecureDatabase.class.isAssignableFrom(cliCmd.cli()) &&
				!cmdArgs.contains("-n") && !cmdArgs.contains("--name");

		// if we have a connection and
		//    this command takes a connection and
		//    the commandline args do not contain the -c, --connection arguments
		//    then add a placeholder connection string and hand the current connection to the command
		if (passConn) {
			// This is inserted at the front so parsing finds the required connection option.
			// execute later receives the console's connection, not one opened from this string.
			cmdArgs.add(0, "-c");
			cmdArgs.add(1, "console://");
		}

		if (setName) {
			cmdArgs.add(0, "-n");
			cmdArgs.add(1, dbName);
		}

		// Parsing happens on every path, so missing or bad options raise
		// ArgumentValidationException before anything runs.
		T cmd = CliFactory.createCli(cliCmd.cli()).parseArguments(Iterables.toArray(cmdArgs, String.class));

		// The connection path is checked first, so a command that qualifies for both paths only
		// gets the connection.
		if (passConn) {
			((StardogConnCmd) cliCmd).execute((ConnCmd) cmd, connection);
		}
		else if (setLogin) {
			// The console's session is set on the command and runAdmin is called in place of
			// perform.
			AdminSecureCmd asc = (AdminSecureCmd) cliCmd;
			asc.setDbms(dbms);
			asc.runAdmin((AdminSecure) cmd);
		}
		else {
			cliCmd.perform(cmd);
		}
	}

	private List<String> tokenize(String line) {
		List<String> tokens = Lists.newArrayList();
		Matcher m = tokenPattern.matcher(line);

		while (m.find()) {
			// Group 1 holds the inside of a double-quoted token and group 2 the inside of a
			// single-quoted one; otherwise the whole match is used. For example, load "my
			// file.ttl" x gives [load, my file.ttl, x], and "" gives an empty token because group
			// 1 is empty, not null.
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group());
		}

		return tokens;
	}

	/**
	 * Returns {@code true} if this console is currently connected to a server.
	 *
	 * @return Whether or not there is a connection currently to the server.
	 */
	private boolean isLoggedIn() {
		return dbms != null;
	}

	private boolean isConnected() {
		return connection != null;
	}

	/**
	 * Disconnects the current connection, if it exists
	 */
	private void disconnect() {
		// Logout and close are independent, so an admin-only session is ended too. A close error
		// is printed, and the field is cleared either way.
		if (dbms != null) {
			dbms.logout();
			dbms = null;
		}
		if (connection != null) {
			try {
				connection.close();
				out.println("Successfully closed the connection");
			} catch (StardogException e) {
				out.println("Connection closed with the following error: " + e);
			}
			connection = null;
		}
		// Replaces the user@connection prompt that connect set.
		consoleReader.setDefaultPrompt("> ");
	}

	/**
	 * Run this console application.
	 */
	public void run() throws IOException {
		String line;

		// readLine returns null at end of input, which ends the loop just as quit does.
		while ((line = consoleReader.readLine()) != null)
		{
			List<String> tokens = tokenize(line);

			CliMatch cliCommand = CLIBase.cliForCommand(Iterables.toArray(tokens, String.class), commands);

			if (cliCommand == null) {
				out.println("Unknown command '" + line + "'");
				out.println("Type 'help' for usage information.");
				continue;
			}

			try {
				runCommand(cliCommand.command(), cliCommand.cleanArgs(tokens));
			}
			catch (QuitException e) {
				// Quit is signalled by an exception so it unwinds out of runCommand. After the
				// break, disconnect below still runs.
				out.println("Quitting Stardog console");
				break;
			}
			catch (ArgumentValidationException e) {
				out.println("Invalid or missing options:");
				out.println(e.getMessage());
			}
			catch (OptionNotPresentException e) {
				out.println("Invalid or missing options:");
				out.println(e.getMessage());
			}
			catch (StardogException e) {
				// Leading "identifier:" prefixes, where the identifier may contain dots, are
				// peeled off repeatedly. "com.x.FooException: java.io.IOException: disk full"
				// becomes "disk full", and peeling stops once the text no longer starts that way.
				String msg = e.getMessage();
				while(msg.matches("^(([a-zA-Z0-9]*\\.){0,}[a-zA-Z0-9]{1,}:).*")) {
					msg = msg.substring(msg.indexOf(":") + 1).trim();	
				}
				out.println(msg);
			}
			catch (Exception e) {
				// An exception without a message prints through toString, which names its class.
				if (e.getMessage() != null) {
					out.println(e.getMessage());
				} else {
					out.println(e);
				}
			}

			out.flush();
		}
		// Logs out and closes whatever session remains after quit or end of input.
		disconnect();
	}

	/**
	 * 'quit' command
	 */
	@Man(text = "Quits the console program.")
	@CommandLineInterface(application = "quit")
	private interface QuitCmd extends StardogCLICmd {}

	private final class QuitCmdImpl extends StardogCmd<QuitCmd> {

		protected QuitCmdImpl() {
			super(QuitCmd.class, null);
		}

		@Override
		public void perform(final QuitCmd cmd) throws ArgumentValidationException, CliException {
			throw new QuitException();
		}
	}

	/**
	 * It is unchecked so perform can throw it despite its declared exceptions, and run catches it
	 * to end the loop.
	 */
	private static class QuitException extends RuntimeException {

	}

	/**
	 * 'disconnect' command
	 */
	@Man(text = "Disconnects from a database.")
	@CommandLineInterface(application = "disconnect")
	private interface DisconnectCmd extends StardogCLICmd {}

	private final class DisconnectCmdImpl extends StardogCmd<DisconnectCmd> {

		DisconnectCmdImpl() {
			super(DisconnectCmd.class, null);
		}

		@Override
		public void perform(DisconnectCmd cmd) throws ArgumentValidationException, CliException {
			// This also logs out the admin session, not just the database connection.
			disconnect();
		}
	}

	/**
	 * 'connect' command
	 */
	@Man(text="Connects to a database; subsequent commands do not need to specify a connection string. "
			+ "If the connection string does not contain a database name, then after connecting only admin "
			+ "commands can be executed; other commands will require a connection string. If there is an "
			+ "existing connection, it will be closed before performing this operation.")
	@CommandLineInterface(application="connect")
	private interface ConnectCmd extends ConnCmd {}

	private final class ConnectCmdImpl extends StardogCmd<ConnectCmd> {

		ConnectCmdImpl(PasswordReader reader) {
			super(ConnectCmd.class, reader);
		}

		@Override
		public void perform(final ConnectCmd cmd) throws CliException {
			// Same null check and quote stripping as in StardogConnCmd.perform.
			String conn = cmd.getConnection();
			if (conn == null) {
				try {
					throw new CliException(get("cmd.error.noconn", ConnCmd.class.getMethod("getConnection").getAnnotation(Option.class).description()));
				} catch (NoSuchMethodException ex) {
					throw new CliException(get("cmd.error.noconn.fatal"));
				}
			}

			if (conn.startsWith("\"") || conn.startsWith("'")) {
				conn = conn.substring(1);
			}

			if (conn.endsWith("\"") || conn.endsWith("'")) {
				conn = conn.substring(0, conn.length() - 1);
			}

			Connection aConn = null;

			try {
				final URI uri = new URI(conn);

				// Any scheme passes, and only a missing one is rejected, for example localhost/db.
				if (uri.getScheme() == null) {
					throw new CliException(get("cmd.error.no.protocol", "snarl://localhost/dbName"));
				}
				

				// An empty or missing password defaults to "admin" here, unlike "anonymous" in
				// StardogConnCmd.
				PasswordAuthentication userPass = CliUtil.getUserAndPassword(cmd.getUsername(), cmd.getPassword() == null || cmd.getPassword().equals("") ? "admin" : cmd.getPassword(), 
						cmd.isAskPassword(), mReader);
				StardogDBMS dbms = StardogDBMS.toServer(uri.resolve("/").toString()).credentials(userPass.getUserName(), userPass.getPassword()).login();
				
				String dbName = null;
				
				final String path = uri.getPath();
				if (path != null && !path.equals("") && !path.equals("/")) {
					// The name is the path without its leading slash, cut at the first ";", so
					// /db;x=1 gives db.
					dbName = path.substring(1, path.indexOf(";") != -1 ? path.indexOf(";") : path.length());

					try {
						aConn = ConnectionConfiguration.from(conn).credentials(userPass.getUserName(),new String(userPass.getPassword())).connect();
					} catch (StardogException e) {
						// A failed database connection logs the new admin session out before
						// rethrowing, so no second session is left open.
						dbms.logout();
						throw e;
					}

				if (aConn == null) {
					dbms.logout();
					throw new CliException(get("cmd.error.invalidconn", conn));
				}
				}

				// The old session is torn down only after the new one succeeded, so a failed
				// connect leaves the previous one in place.
				disconnect();

				// With no database path, connection and dbName become null, so only the admin
				// session is injected into later commands.
				StardogConsoleImpl.this.dbms = dbms;
				StardogConsoleImpl.this.connection = aConn;
				StardogConsoleImpl.this.dbName = dbName;

				consoleReader.setDefaultPrompt(cmd.getUsername() + '@' + conn + "> ");

				out.println("Successfully connected to " + conn);
			}
			catch (StardogAuthenticationException e) {
				throw new CliException(get("auth.failed"));
			}
			catch (StardogAuthorizationException e) {
				throw new CliException(get("auth.permission.denied"));
			}
			catch (StardogException e) {
				throw new CliException(e);
			}
			catch (URISyntaxException e) {
				throw new CliException(get("cmd.error.invalidconn", conn));
			}
		}
	}
}
