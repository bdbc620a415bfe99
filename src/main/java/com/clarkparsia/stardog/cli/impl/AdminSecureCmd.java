/*
 * Runs an administrative command inside a login session. perform first logs in using the
 * credentials and server from the arguments, then calls the subclass's runAdmin and turns security
 * failures into CliException messages. It logs out in a finally block once login has succeeded.
 * The username, password characters and StardogDBMS handle are shared state: login sets them and
 * logout clears them, so getDbms and getUsername are meaningful only during runAdmin. Helpers
 * split permission arguments written as type:name into a ResourceType and a resource name, and
 * look up an ActionType by name.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.common.base.SystemUtil;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.AdminSecure;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.base.Joiner;

import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.util.Arrays;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

/**
 * <p>Base class for administrative commands which require various security options</p>
 */
abstract class AdminSecureCmd<T extends AdminSecure> extends AdminCmd<T> {

	private String username;
	/**
	 * Kept as a char array so logout can overwrite each character with zero before dropping the
	 * reference.
	 */
	private char[] password;
	private StardogDBMS dbms;
	
	
	AdminSecureCmd(final Class<T> cmdType, final PasswordReader reader) {
		super(cmdType, reader);
	}

	@Override
	public final void perform(final T in) throws ArgumentValidationException, CliException {
		// Login sits outside the try, so a failed login throws before logout runs; at that point
		// the password and dbms would not be set.
		login(in);
		try {
			runAdmin(in);
		} catch (StardogSecurityException e) {
			// Only StardogSecurityException is translated here; CliException and
			// ArgumentValidationException from runAdmin propagate unchanged, after logout has run.
			handleSecurityError(e);
		} finally {
			logout();
		}
	}
	
	protected void setDbms(StardogDBMS inDbms) {
		dbms = inDbms;
	}

	protected StardogDBMS getDbms() {
		return dbms;
	}
	
	protected abstract void runAdmin(final T in) throws ArgumentValidationException, StardogSecurityException, CliException;

	/**
	 * Reads the credentials (defaulting the password to "admin") and logs in to the server.
	 */
	protected void login(final AdminSecure in) throws CliException {
		final PasswordAuthentication aCred = 
				CliUtil.getUserAndPassword(in.getUsername(), 
						(in.getPassword() != null && !in.getPassword().equals("")) ? in.getPassword() : "admin", 
						in.isAskPassword(),
						mReader);
		
		username = aCred.getUserName();
		password = aCred.getPassword();

		// An explicit server option wins; otherwise the stardog.default.cli.server system property
		// is read, with a built-in URL as the fallback.
		String aServerUrl = in.isServer()
				? in.getServer()
				: SystemUtil.getProperty("stardog.default.cli.server", "snarl://localhost:5820");
		
		try {
			dbms = StardogDBMS.toServer(aServerUrl)
					.credentials(username, password)
					.login();
			
		} catch (StardogException e) {
			// Authentication failure is detected both on the exception itself and on its direct
			// cause. A ConnectException cause reports the URL and the cause's message, and
			// anything else gets the generic failure message.
			if (e instanceof StardogAuthenticationException ||
					e.getCause() instanceof StardogAuthenticationException) {
				throw new CliException(get("auth.failed"));
			} else if (e.getCause() instanceof ConnectException) {
				throw new CliException(get("admin.connect.failed", aServerUrl, e.getCause().getMessage()));
			} else {
				throw new CliException(get("auth.generic.failure"));
			}
		} 
	}
	
	/**
	 * Clears the stored credentials and logs out of the server.
	 */
	protected void logout() throws CliException {
		username = null;
		
		// Zeroes the characters in place so the password no longer sits in the array after the
		// session ends.
		for (int i = 0; i < password.length; i++) {
			password[i] = 0;
		}
		
		password = null;
		
		// Runs after the credentials are cleared, so even if it throws, the credential fields are
		// already reset.
		dbms.logout();
	}
	
	protected String getUsername() {
		return username;
	}

	private void handleSecurityError(StardogSecurityException e) throws CliException {
		// Always throws. Authorization and unsupported-operation failures get specific messages,
		// and every other security exception gets the generic one.
		if (e instanceof StardogAuthorizationException) {
			throw new CliException(get("auth.permission.denied"));
		} else if (e instanceof OperationNotSupportedException) {
			throw new CliException(get("auth.operation.not.supported"));
		}
		throw new CliException(get("auth.generic.failure"));
	}
	
	/**
	 * Linear scan that matches the enum's toString exactly and case-sensitively; an unknown name
	 * returns null, which callers turn into an error message.
	 */
	protected final ActionType findActionType(final String name) {
		for (ActionType type : ActionType.values()) {
			if (type.toString().equals(name)) {
				return type;
			}
		}
	
		return null;
	}
	
	protected final ResourceType findResourceType(final String name) {
		// Only the text before the first colon selects the type, e.g. "db:x" looks for the type
		// whose toString is "db". String.split drops trailing empty strings, so an input made only
		// of colons gives zero parts and null.
		final String[] split = name.split(":");
		if (split.length < 1) {
			return null;
		}
		for (ResourceType type : ResourceType.values()) {
			if (type.toString().equals(split[0])) {
				return type;
			}
		}
		return null;
	}
	
	protected final String extractResourceName(final String name) {
		final String[] split = name.split(":");
		if (split.length < 2) {
			return null;
		}
		// Everything after the first colon is rejoined so that names containing colons survive,
		// e.g. "a:b:c" gives "b:c". Input without a name part, such as "a" or "a:", gives null.
		return Joiner.on(":").join(Arrays.copyOfRange(split, 1, split.length));
	}



	
}
