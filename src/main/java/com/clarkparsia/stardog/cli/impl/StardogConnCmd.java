/*
 * Turns a command's connection string and credentials into an open connection, hands it to the
 * subclass's execute, and always closes it afterwards. perform normalizes the string, builds the
 * configuration, resolves the user and password, disables auto-commit, and maps authentication and
 * authorization failures to CliException messages. The console calls execute directly with its own
 * connection, bypassing perform.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.ConnCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;

import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flamingpenguin.jewel.cli.Option;

public abstract class StardogConnCmd<T extends ConnCmd> extends StardogCmd<T> {

	private static final Logger log = LoggerFactory.getLogger(StardogConnCmd.class);
	
	protected StardogConnCmd(final Class<T> cls, final PasswordReader read) {
		super(cls, read);
	}

	@Override
	public void perform(final T cmd) throws CliException {
		String conn = cmd.getConnection();

		if (conn == null) {
			try {
				// The error quotes the description from the @Option annotation on
				// ConnCmd.getConnection, so it follows that option's help text. If the reflection
				// lookup fails, a fixed message is used instead.
				throw new CliException(get("cmd.error.noconn", ConnCmd.class
						.getMethod("getConnection").getAnnotation(Option.class)
						.description()));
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
			if (!conn.contains("://")) {
				throw new CliException(
								get("cmd.error.no.protocol", "snarl://local/" + conn));
			}
			final ConnectionConfiguration cb = ConnectionConfiguration.from(conn);

			// A missing password defaults to "anonymous". Credentials are attached unless both
			// user and password are "anonymous", so that pair connects without credentials.
			PasswordAuthentication userPass = CliUtil.getUserAndPassword(cmd.getUsername(), cmd.getPassword() == null? "anonymous" :cmd.getPassword(), cmd.isAskPassword(), mReader);
			final String user = userPass.getUserName();
			final String pass = String.valueOf(userPass.getPassword());

			if (!user.equals("anonymous") || !pass.equals("anonymous")) {
				 cb.credentials(user, pass);
			}

			aConn = cb.connect();
			if (aConn == null) {
				throw new CliException(get("cmd.error.invalidconn", conn));
			}
			
			//Disable auto commits
			aConn.setAutoCommit(false);
			
			execute(cmd, aConn);
		} 
		catch (CliException e) {
			throw e;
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
		finally {
			// This runs on every exit, including exceptions thrown from execute. Close errors are
			// only logged, so they never hide the command's own result.
			closeQuietly(aConn);
		}
	}

	/**
	 * Executes the command with the connection.
	 * 
	 * @param cmd
	 *            the cli command
	 * @param aConn
	 *            an open connection to use
	 * @throws StardogException
	 */
	protected abstract void execute(T cmd, Connection aConn)
			throws StardogException;

	protected void closeQuietly(final Connection aConn) {
		try {
			if (aConn != null) {
				aConn.close();
			}
		} catch (StardogException ex) {
			log.warn("Ignored error while closing connection", ex);
		}
	}
}
