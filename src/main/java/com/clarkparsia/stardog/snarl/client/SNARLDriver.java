package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionViews;
import com.clarkparsia.stardog.api.Driver;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.snarl.admin.client.AdminClient;
import com.clarkparsia.stardog.snarl.admin.client.SNARLAdminClient;
import com.clarkparsia.stardog.snarl.admin.client.SNARLAdminClientFactory;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * <p>
 * Extension point for Stardog JDBC-like {@link Driver} that connects to a Stardog SNARL
 * server
 * </p>
 */
final class SNARLDriver implements Driver {
	private final SNARLClientFactory clientFactory;
	private final SNARLAdminClientFactory adminClientFactory;
	private final ConnectionViews connectionViews;

	@Inject
	SNARLDriver(final SNARLClientFactory theClientFactory, final com.clarkparsia.stardog.snarl.admin.client.SNARLAdminClientFactory theAdminClientFactory, final ConnectionViews theConnectionViews) {
		clientFactory = theClientFactory;
		adminClientFactory = theAdminClientFactory;
		connectionViews = theConnectionViews;
	}

	@Override
	public Connection connect(final String theURL, final Properties theProperties) throws StardogException {
		// Declared outside the try so the catch blocks can close a client that was created before
		// the failure.
		SNARLClient stardog = null;

		try {
			URI stardogURI = new URI(theURL);

			// The URI is parsed before the scheme check, so a malformed URL fails as a wrapped
			// URISyntaxException instead of this message.
			if (!acceptsURL(theURL)) {
				throw new StardogException("The Stardog SNARL driver does not accept URLs of the provided form");
			}

			// Works on a copy, so removing the credentials below leaves the caller's Properties
			// untouched.
			Properties props = new Properties();

			if (theProperties != null) {
				props.putAll(theProperties);
			}

			// The credentials are removed so they are not sent again with the remaining properties
			// handed to connect.
			String user = (String) props.remove("username");

			if (user == null) {
				throw new StardogAuthenticationException("Username not contained in connection properties");
			}

			String pass = (String) props.remove("passwd");

			if (pass == null) {
				throw new StardogAuthenticationException("Password not contained in connection properties");
			}

			String dbName = stardogURI.getPath();

			int port = (stardogURI.getPort() != -1) ? stardogURI.getPort() : Protocol.DEFAULT_PORT;

			if (dbName.startsWith("/")) {
				dbName = dbName.substring(1);
			}

			try {
				String connectionString = null;

				if (stardogURI.getHost().equals("local")) {
					connectionString = "snarl://local";
					stardog = clientFactory.createClient();
				}
				else {
					InetSocketAddress addr = new InetSocketAddress(stardogURI.getHost(), port);
					connectionString = addr.getHostName();
					// The flag is true only for the snarls scheme.
					stardog = clientFactory.createClient(addr, stardogURI.getScheme().equals("snarls"));
				}

				SNARL.ConnectionContext ctx = stardog.connect(dbName, user, pass.toCharArray(), props);

				return new SNARLConnection(stardogURI.resolve("/").toString(), connectionViews, stardog, ctx);
			}
			catch (ConnectException ce) {
				if (stardog != null) {
					stardog.close();
				}

				throw new StardogException(ce);
			}
			catch (StardogException aEx) {
				if (stardog != null) {
					stardog.close();
				}

				throw aEx;
			}
		}
		catch (URISyntaxException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public AdminClient createAdminClient(final String theURL) throws StardogException {
		SNARLAdminClient stardog = null;

		try {
			URI stardogURI = new URI(theURL);

			int port = (stardogURI.getPort() != -1) ? stardogURI.getPort() : Protocol.DEFAULT_PORT;

			if (stardogURI.getHost().equals("local")) {
				stardog = adminClientFactory.createClient();
			}
			else {
				stardog = adminClientFactory.createClient(new InetSocketAddress(stardogURI.getHost(), port), stardogURI.getScheme().equals("snarls"));
			}

			return stardog;
		}
		catch (Exception e) {
			if (stardog != null) {
				stardog.close();
			}

			// StardogException and unchecked exceptions are rethrown unchanged; any other
			// exception is wrapped.
			Throwables.propagateIfPossible(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith("snarl://") || url.startsWith("snarls://");
	}	
}
