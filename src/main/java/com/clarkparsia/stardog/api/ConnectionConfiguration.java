package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Properties;
import java.util.Set;

/**
 * <p>Builder for {@link Connection connections}: names the database, the server, the credentials and the
 * connection properties, and then {@link #connect() connects} through the {@link Driver} registered for the
 * URL of the server.  Without a server the connection goes to the embedded server of this JVM.</p>
 *
 * <code><pre>
 * Connection aConn = ConnectionConfiguration.to("myDb").url("snarl://localhost:5820/")
 *                                           .credentials("admin", "admin")
 *                                           .reasoning(ReasoningType.QL)
 *                                           .connect();
 * </pre></code>
 *
 */
public final class ConnectionConfiguration {

	/**
	 * The connection property naming the database
	 */
	private static final String DATABASE = "kb";

	/**
	 * The connection property holding the name of the {@link ReasoningType} of the connection
	 */
	private static final String REASONING = "reasoning";

	/**
	 * The names of the connection properties a server accepts
	 */
	public static final Set<String> VALID_PROPERTY_NAMES = ImmutableSet.of(DATABASE, REASONING);

	/**
	 * The credentials used when none are given
	 */
	private static final String DEFAULT_CREDENTIAL = "anonymous";

	private String mDatabase;

	/**
	 * The URL of the server, null for the embedded server
	 */
	private String mServer;

	private String mUsername = DEFAULT_CREDENTIAL;

	private String mPassword = DEFAULT_CREDENTIAL;

	private final Properties mProperties = new Properties();

	private ConnectionConfiguration() {
	}

	/**
	 * Create a configuration for connecting to a database of the embedded server, or of the server set with
	 * {@link #url(String)}.
	 *
	 * @param theDatabase the name of the database
	 * @return the configuration
	 */
	public static ConnectionConfiguration to(final String theDatabase) {
		ConnectionConfiguration aConfig = new ConnectionConfiguration();
		aConfig.mDatabase = theDatabase;

		return aConfig;
	}

	/**
	 * Create a configuration from a connection string: the URL of the database, optionally followed by
	 * connection properties, e.g. <code>snarl://localhost:5820/myDb;reasoning=QL</code>.
	 *
	 * @param theConnectionString the connection string
	 * @return the configuration
	 */
	public static ConnectionConfiguration from(final String theConnectionString) {
		ConnectionConfiguration aConfig = new ConnectionConfiguration();

		boolean aFirst = true;

		for (String aPart : Splitter.on(';').trimResults().omitEmptyStrings().split(theConnectionString)) {
			if (aFirst) {
				aConfig.setURL(aPart);
				aFirst = false;
			}
			else {
				int aEq = aPart.indexOf('=');

				if (aEq == -1) {
					throw new IllegalArgumentException("Invalid connection property: " + aPart);
				}

				aConfig.mProperties.setProperty(aPart.substring(0, aEq).trim(), aPart.substring(aEq + 1).trim());
			}
		}

		return aConfig;
	}

	/**
	 * Connect to the database named by a connection string with the default credentials.
	 *
	 * @param theConnectionString the connection string, see {@link #from(String)}
	 * @return the connection
	 * @throws StardogException if the connection cannot be made
	 */
	public static Connection at(final String theConnectionString) throws StardogException {
		return from(theConnectionString).connect();
	}

	/**
	 * Split the URL of a database into the URL of its server and the name of the database.
	 */
	private void setURL(final String theURL) {
		int aSchemeEnd = theURL.indexOf("://");
		int aPathStart = theURL.indexOf('/', aSchemeEnd == -1 ? 0 : aSchemeEnd + 3);

		if (aPathStart == -1) {
			mServer = theURL;
		}
		else {
			mServer = theURL.substring(0, aPathStart + 1);

			String aDatabase = theURL.substring(aPathStart + 1);

			if (aDatabase.endsWith("/")) {
				aDatabase = aDatabase.substring(0, aDatabase.length() - 1);
			}

			if (!aDatabase.isEmpty()) {
				mDatabase = aDatabase;
			}
		}
	}

	/**
	 * @param theServerURL the URL of the server of the database, e.g. <code>snarl://localhost:5820/</code>
	 * @return this configuration
	 */
	public ConnectionConfiguration url(final String theServerURL) {
		mServer = theServerURL;
		return this;
	}

	/**
	 * @param theUsername the user to connect as
	 * @param thePassword the password of the user
	 * @return this configuration
	 */
	public ConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		mUsername = theUsername;
		mPassword = thePassword;
		return this;
	}

	/**
	 * @param theReasoningType the type of reasoning performed by the connection
	 * @return this configuration
	 */
	public ConnectionConfiguration reasoning(final ReasoningType theReasoningType) {
		mProperties.setProperty(REASONING, theReasoningType.name());
		return this;
	}

	/**
	 * Connect to the database, through the driver which accepts the URL of the server.
	 *
	 * @return the connection
	 * @throws StardogException if no database was named, no driver accepts the URL or the connection cannot be made
	 */
	public Connection connect() throws StardogException {
		if (mDatabase == null) {
			throw new StardogException("No database specified for the connection");
		}

		String aServer = mServer == null ? StardogDBMS.EMBEDDED_SERVER_URL : mServer;

		String aURL = (aServer.endsWith("/") ? aServer : aServer + "/") + mDatabase;

		Properties aProperties = new Properties();
		aProperties.putAll(mProperties);
		aProperties.setProperty(DATABASE, mDatabase);
		aProperties.setProperty("username", mUsername);
		aProperties.setProperty("passwd", mPassword);

		return Stardog.getDriverManager().getDriver(aURL).connect(aURL, aProperties);
	}
}
