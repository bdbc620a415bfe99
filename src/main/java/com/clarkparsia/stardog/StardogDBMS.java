package com.clarkparsia.stardog;

import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.DriverManager;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.snarl.admin.client.AdminClient;
import com.clarkparsia.stardog.snarl.admin.client.StatefulAdminClient;
import com.clarkparsia.stardog.snarl.server.SNARLServerFactory;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Atomics;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A client for the Stardog Database Management System</p>
 *
 */
public final class StardogDBMS {

	/**
	 * Used for creating an embedded server instance to manage databases
	 */
	public static final String EMBEDDED_SERVER_URL = "snarl://local/";
	/**
	 * The default username
	 */
	public static final String DEFAULT_USERNAME = "admin";

	/**
	 * The default password
	 */
	public static final char[] DEFAULT_PASSWD = "admin".toCharArray();

	private static final DriverManager driverManager = Stardog.getDriverManager();

	private static final Logger log = LoggerFactory.getLogger(StardogDBMS.class);

	private final StatefulAdminClient adminClient;
	private final String serverUrl;
	private final String username;
	private final char[] password;

	private boolean open = true;

	private static final AtomicReference<Server> embeddedServer = Atomics.newReference();

	/**
	 * Create a new DBMS client
	 *
	 * @param theUrl the server url
	 * @param theUsername the user who logged in
	 * @param thePassword the user's password
	 * @param theClient the admin client
	 */
	StardogDBMS(String theUrl, String theUsername, char[] thePassword, StatefulAdminClient theClient) {
		adminClient = theClient;
		serverUrl = theUrl;
		username = theUsername;
		password = thePassword;
	}

	/**
	 * Create a local, embedded Stardog Server that can be used for managing databases. If such a server
	 * has already been started in this JVM, the already-started server instance is used.
	 *
	 * @see #stopEmbeddedServer()
	 * @throws StardogException
	 */
	public static void startEmbeddedServer() throws StardogException {
		// compareAndSet keeps whichever server was stored first, so every caller in the JVM starts
		// the same instance.
		if (embeddedServer.get() == null) {
			embeddedServer.compareAndSet(null, Stardog.getInjected(SNARLServerFactory.class).createEmbeddedServer());
		}

		// start() runs on every call, including when the server already existed before this call.
		embeddedServer.get().start();
	}

	/**
	 * Stop a local, embedded Stardog Server.  If no embedded server has been started yet, then
	 * do nothing.
	 *
	 * @see #startEmbeddedServer()
	 */
	public static void stopEmbeddedServer() {
		// The reference is not cleared, so a later startEmbeddedServer() restarts this same
		// instance rather than creating a new one.
		if (embeddedServer.get() != null) {
			embeddedServer.get().stop();
		}
	}

	/**
	 * Create a login configuration to connect to a local, embedded server.
	 *
	 * @see #startEmbeddedServer()
	 * @see #toServer(String)
	 * @see LoginConfiguration#login()
	 * @return the login configuration
	 */
	public static LoginConfiguration toEmbeddedServer() {
		return new LoginConfiguration(EMBEDDED_SERVER_URL);
	}

    /**
     * Create a login configuration to connect to a SNARL server.
     *
     * @see #login(String, String, char[])
     * @see #toEmbeddedServer()
     * @see LoginConfiguration#login()
     * @return the login configuration
     */
    public static LoginConfiguration toServer(String serverUrl) {
        return new LoginConfiguration(serverUrl);
    }

	/**
	 * Shorthand for {@link #toEmbeddedServer()} with {@link LoginConfiguration#credentials(String, char[])} and
     * {@link LoginConfiguration#login()}
	 * @param username the user name
	 * @param password the password
	 * @return The DBMS instance connected for the user
	 */
	public static StardogDBMS login(String username, char[] password) throws StardogException {
		return toEmbeddedServer().credentials(username, password).login();
	}

    public static StardogDBMS login(String serverUrl, String username, char[] password) throws StardogException {
        return toServer(serverUrl).credentials(username, password).login();
    }

	/**
	 * Return the {@link UserManager} for the DBMS instance
	 * @return The user manager
	 */
	public UserManager getUserManager() {
		// The user, role and permission managers are all this one admin client, so logout() closes
		// all three at once.
		return adminClient;
	}

	/**
	 * Return the {@link RoleManager} for the DBMS instance
	 * @return The role manager
	 */
	public RoleManager getRoleManager() {
		return adminClient;
	}

	/**
	 * Return the {@link PermissionManager} for the DBMS instance
	 * @return The permission manager
	 */
	public PermissionManager getPermissionManager() {
		return adminClient;
	}

	/**
	 * Logout the user associated with this DBMS object
	 */
	public void logout() {
		// logout() can be called more than once; only the first call closes the client.
		if (!open) {
			return;
		}

		// The flag is cleared before closing, so the object counts as closed even if close() fails
		// and the error is only logged.
		open = false;

		try {
			adminClient.close();
		} catch (StardogException e) {
			log.error("There was an error while closing the admin client", e);
		}
	}

	/**
	 * Only the builder and create methods call this check.
	 */
	private void assertOpen() {
		Preconditions.checkState(open, "Cannot perform operation on a closed client");
	}

	/**
	 * Create a database builder
	 *
	 * @param metadata a set of properties for the database
	 * @return builder for the database configuration
	 */
	public DatabaseBuilder builder(Metadata metadata) throws StardogException {
		assertOpen();

		// A null or reserved name is rejected before the index type is looked at.
		String name = metadata.get(DatabaseOptions.NAME);
		checkDatabaseName(name);
		IndexOptions.IndexType type = metadata.get(IndexOptions.INDEX_TYPE);

		if (type == null) {
			throw new StardogException("No index type specified for database, cannot create");
		}

		// Any type other than Memory, including future ones, gets a disk builder.
		DatabaseBuilder builder = type == IndexOptions.IndexType.Memory ? memory(name) : disk(name);

		// Only ConfigProperty entries are copied. Other metadata kinds in the input are dropped,
		// and NAME is set again under the same value.
		for (ConfigProperty key : Iterables.filter(metadata, ConfigProperty.class)) {
			builder.set(key, metadata.get(key));
		}

		return builder;
	}

	/**
	 * Create a memory database
	 *
	 * @param name the name of the database
	 * @return the connection configuration for the database
	 * @throws StardogException
	 */
	public ConnectionConfiguration createMemory(String name) throws StardogException {
		assertOpen();
		checkDatabaseName(name);
		return memory(name).create();
	}

	/**
	 * Create a database configuration for a memory-mode database
	 *
	 * @param name the name of the database
	 * @return the database configuration
	 * @throws StardogException
	 */
	public DatabaseBuilder.MemDatabaseBuilder memory(final String name) throws StardogException {
		assertOpen();
		checkDatabaseName(name);
		return new MemDatabaseBuilderImpl().set(DatabaseOptions.NAME, name);
	}

	/**
	 * Create a database configuration for a disk-mode database
	 *
	 * @param name the name of the database
	 * @return the database configuration
	 * @throws StardogException
	 */
	public DatabaseBuilder.DiskDatabaseBuilder disk(final String name) throws StardogException {
		assertOpen();
		checkDatabaseName(name);
		return new DiskDatabaseBuilderImpl().set(DatabaseOptions.NAME, name);
	}

	private class AbstractDatabaseBuilder implements DatabaseBuilder {
		/**
		 * Output of create() goes to standard out unless reporter() replaces it.
		 */
		private PrintStream reporter = System.out;

		/**
		 * Each builder owns its own options; nothing is shared between builders.
		 */
		private final Metadata options = Metadata.create();

		private AbstractDatabaseBuilder() {
		}

		@Override
		public DatabaseBuilder reporter(final PrintStream theOut) {
			reporter = theOut;
			return this;
		}

		@Override
		public DatabaseBuilder searchable(final boolean theSearchable) {
			options.set(DatabaseOptions.SEARCHABLE, theSearchable);
			return this;
		}

		@Override
		public DatabaseBuilder durableTransactions(final boolean theTransactionLogging) {
			options.set(DatabaseOptions.TRANSACTIONS_DURABLE, theTransactionLogging);
			return this;
		}

		@Override
		public <V> DatabaseBuilder set(final ConfigProperty<V> theKey, final V theValue) {
			options.set(theKey, theValue);
			return this;
		}

		@Override
		public final ConnectionConfiguration create(File... theFile) throws StardogException {
			// Without a resolver, each file maps to a null context.
			return create(Functions.forMap(Collections.<File, Resource>emptyMap(), null), theFile);
		}

		@Override
		public ConnectionConfiguration create(Function<File, Resource> theContextResolver, File... theFiles) throws StardogException {
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

			// Duplicate files collapse into one entry; the resolver's result for the last
			// occurrence wins.
			Map<File, Resource> files = Maps.newHashMap();

			for (int x = 0; x < theFiles.length; x++) {
				files.put(theFiles[x], theContextResolver.apply(theFiles[x]));
			}

			// BULK_LOADER_OUTPUT is removed before the options go to the server; all other options
			// are sent.
			Metadata metadata = MetaProperties.filter(options, Predicates.not(Predicates.equalTo((MetaProperty) IndexOptions.BULK_LOADER_OUTPUT)));
			String name = IndexOptions.name(options);
			// The name is read back from the options, so a later set(NAME, ...) overrides the one
			// given to memory() or disk().
			Stardog.assertValidName(name);
			// The server's status message is printed on the next line.
			String msg = adminClient.create(name, metadata, files);

			(reporter != null ? reporter : System.out).println(msg);
			// The returned configuration only points at the new database on this same server, with
			// the credentials of the login; it does not open a connection.
			return ConnectionConfiguration.to(IndexOptions.name(options)).url(serverUrl).credentials(username, new String(password));
		}
	}

	private class MemDatabaseBuilderImpl extends AbstractDatabaseBuilder implements DatabaseBuilder.MemDatabaseBuilder {

		private MemDatabaseBuilderImpl() {
			super();
		}

		@Override
		public MemDatabaseBuilder sync() {
			set(IndexOptions.SYNC, true);
			return this;
		}

		@Override
		public MemDatabaseBuilder async() {
			set(IndexOptions.SYNC, false);
			return this;
		}

		@Override
		public MemDatabaseBuilder persistent() {
			set(IndexOptions.PERSIST, true);
			return this;
		}

		@Override
		public MemDatabaseBuilder durableTransactions(final boolean theFlag) {
			// super returns this, which is a MemDatabaseBuilder, so the cast always holds.
			return (MemDatabaseBuilder) super.durableTransactions(theFlag);
		}
		
		@Override
		public MemDatabaseBuilder reporter(final PrintStream theOut) {
			return (MemDatabaseBuilder) super.reporter(theOut);
		}

		@Override
		public MemDatabaseBuilder searchable(final boolean theFlag) {
			return (MemDatabaseBuilder) super.searchable(theFlag);
		}
		
		@Override
		public <V> MemDatabaseBuilder set(final ConfigProperty<V> theKey, final V theValue) {
			return (MemDatabaseBuilder) super.set(theKey, theValue);
		}

		@Override
		public ConnectionConfiguration create(Function<File, Resource> theContextResolver,final File... theFiles) throws StardogException {
			set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory);
			return super.create(theContextResolver, theFiles);
		}
	}

	private class DiskDatabaseBuilderImpl extends AbstractDatabaseBuilder implements DatabaseBuilder.DiskDatabaseBuilder {
		private DiskDatabaseBuilderImpl() {
			super();
		}

		@Override
		public ConnectionConfiguration create(Function<File, Resource> theContextResolver, final File... theFiles) throws StardogException {
			set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);
			return super.create(theContextResolver, theFiles);
		}

		@Override
		public DiskDatabaseBuilderImpl durableTransactions(final boolean theFlag) {
			return (DiskDatabaseBuilderImpl) super.durableTransactions(theFlag);
		}
		
		@Override
		public DiskDatabaseBuilderImpl reporter(final PrintStream theOut) {
			return (DiskDatabaseBuilderImpl) super.reporter(theOut);
		}

		@Override
		public DiskDatabaseBuilderImpl searchable(final boolean theFlag) {
			return (DiskDatabaseBuilderImpl) super.searchable(theFlag);
		}
		
		@Override
		public <V> DiskDatabaseBuilderImpl set(final ConfigProperty<V> theKey, final V theValue) {
			return (DiskDatabaseBuilderImpl) super.set(theKey, theValue);
		}
	}

	private void checkDatabaseName(String databaseName) throws StardogException {
		if (databaseName == null) {
			throw new StardogException("No name specified for database, cannot create");
		}
		else if  ("system".equals(databaseName)) {
			throw new StardogException("Reserved name specified for database, cannot create");
		}
	}

	/**
	 * Drop a database
	 *
	 * @param id the id of the database to drop
	 * @return the status of the drop operation
	 */
	public String drop(String id) throws StardogException {
		return adminClient.drop(id);
	}

	/**
	 * Modify an option for a database.
	 *
	 * @param db the id of the database
	 * @param key the option to modify
	 * @param value the new value of the option
	 * @throws com.clarkparsia.stardog.StardogException if an invalid option is specified, or an error occurs setting the new value
	 */
	public <T> void set(String db, ConfigProperty<T> key, T value) throws StardogException {
		// Only registered options can be changed; anything else fails before the server is
		// contacted.
		if (!MetaProperties.contains(key)) {
			throw new StardogException("Unrecognized option: " + key);
		}

		String msg = null;

		try {
			// The value is turned into text with the option's own TextIO, which is the form the
			// server receives.
			String output = key.getTextIO().write(value);
			msg = adminClient.set(db, key.getName(), output);
		}
		catch (Exception e) {
			// StardogException is rethrown unchanged. Any other checked exception is wrapped
			// unchecked, and runtime exceptions pass through.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw Throwables.propagate(e);
		}

		if (msg != null) {
			// Status goes to standard out, not to a builder reporter.
			System.out.println(msg);
		}
	}

	/**
	 * Get the value of an option for a database.
	 *
	 * @param db the id of the database
	 * @param key the option to retrieve
	 * @return the option's current value
	 * @throws com.clarkparsia.stardog.StardogException if the option is not a valid option for the given database
	 */
	public <T> T get(String db, MetaProperty<T> key) throws StardogException {
		Metadata md = get(db, Collections.singleton(key));
		// Returns null when the server's reply does not include the key.
		return (md.contains(key)) ? md.get(key) : null;
	}

	/**
	 * Get the values of multiple options for a database.
	 *
	 * @param db the id of the database
	 * @param options the options to retrieve
	 * @return the option values
	 * @throws com.clarkparsia.stardog.StardogException if an invalid option is specified
	 */
	public Metadata get(String db, Iterable<? extends MetaProperty<?>> options) throws StardogException {
		try {
			// Null options are rejected up front so no request is sent with them.
			for (final MetaProperty<?> o : options) {
				if (o == null) {
					throw new StardogException("Invalid option");
				}
			}

			ArrayList<String> list = Lists.newArrayList(Iterables.transform(options, MetaProperties.PROP_TO_NAME));
			Metadata md = Metadata.create();
			// The server reply is a flat list: name, value, name, value, ...
			Iterator<String> aIterator = adminClient.get(db, list).iterator();

			// the result alternates option names and their values
			while (aIterator.hasNext())
			{
				final String key = aIterator.next();
				// Each loop pass consumes two elements, one name and its value.
				final String value = aIterator.next();
				// Names are mapped back through the registry, and each value is parsed with that
				// option's TextIO.
				MetaProperty<Object> o = MetaProperties.get(key);
				Object read = o.getTextIO().read(value);
				md.set(o, read);
			}
			return md;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Optimize a database.
	 *
	 * @param name the name (id) of the database
	 * @return the status message for the request
	 * @throws com.clarkparsia.stardog.StardogException if an error occurs during optimizing
	 */
	public String optimize(String name) throws StardogException {
		return adminClient.optimize(name);
	}

    /**
     * Take the database online using the default strategy.
     *
     * @param theDatabase the database to take online
     * @return status message
     * @throws StardogException if an error occurs
     */
    public String online(String theDatabase) throws StardogException {
        return online(theDatabase, DatabaseOptions.DEFAULT_ONLINE_STRATEGY_TYPE);
    }

    /**
     * Take the database online.
     *
     * @param theDatabase the database to take online
     * @param theStrategyType strategy used when taking the database online
     * @return status message
     * @throws StardogException if an error occurs
     */
    public String online(String theDatabase, OnlineOfflineStrategyType theStrategyType) throws StardogException {
        // The strategy is sent as its enum ordinal, so reordering OnlineOfflineStrategyType
        // changes what the server receives. A null strategy becomes -1 here.
        final int strategyType = theStrategyType == null ? -1 : theStrategyType.ordinal();
		return adminClient.online(theDatabase, strategyType);
    }

    /**
     * Take the database offline using the default strategy.
     *
     * @param theDatabase database to take offline
     * @return status message
     */
    public String offline(String theDatabase) throws StardogException {
        return offline(theDatabase, DatabaseOptions.DEFAULT_OFFLINE_STRATEGY_TYPE, -1);
    }

    /**
     * Take the database offline.
     *
     * @param theDatabase database to take offline
     * @param theStrategyType strategy used when taking the database offline
     * @return status message
     */
    public String offline(String theDatabase, OnlineOfflineStrategyType theStrategyType) throws StardogException {
        return offline(theDatabase, theStrategyType, -1);
    }

    /**
     * Take the database offline.  A negative mode is passed on as -1.
     *
     * @param theDatabase database to take offline
     * @param theStrategyType strategy used when taking the database offline
     * @param theMode how the database is closed
     * @return status message
     */
    public String offline(String theDatabase, OnlineOfflineStrategyType theStrategyType, int theMode) throws StardogException {
        // For offline, a null strategy becomes 0 (the first ordinal), not -1 as in online().
        final int strategyType = theStrategyType == null ? 0 : theStrategyType.ordinal();
        // Every negative mode is sent as -1; for example, -5 becomes -1.
        final int mode = theMode < 0 ? -1 : theMode;
		return adminClient.offline(theDatabase, strategyType, mode);
    }

	/**
	 * Copy a database.
	 * @param fromName the name of the database to be copied
	 * @param toName the name of the new database
	 * @return a status message for logging purposes
	 */
	public String copy(final String fromName, final String toName) throws StardogException {
		return adminClient.copy(fromName, toName);
	}

	/**
	 * Get a list of databases that exist on the server.
	 * @return the database names
	 * @throws com.clarkparsia.stardog.StardogException
	 */
	public Collection<String> list() throws StardogException {
		return adminClient.list();
	}

    /**
     * Shutdown the server
     */
    public void shutdown() throws StardogSecurityException {
        // A null URL is treated the same as the embedded server URL, and both are refused.
        if (serverUrl == null || serverUrl.equals(EMBEDDED_SERVER_URL)) {
            throw new StardogSecurityException("Cannot shutdown embedded server.  You probably meant StardogDBMS.stopEmbeddedServer().");
        }

        adminClient.shutdown();
    }

	/**
	 * Migrate the indices for the given database.
	 * @param theDatabase the database to migrate
	 * @return a status message for logging purposes
	 * @throws StardogException
	 */
	public String migrate(String theDatabase) throws StardogException {
		return adminClient.migrate(theDatabase);
	}

	/**
	 * Data object that encapsulates the state of how to login to a Stardog Server
	 * instance: username/password credentials and the server URL.
	 * <p>
	 * A {@code LoginConfiguration} is used to create an {@link StardogDBMS} object with the
	 * {@link LoginConfiguration#login()} method.  {@link #credentials(String, char[])} can be used to
	 * specify alternative login credentials and is optional if
	 * the default credentials are used.
	 * </p>
	 *
	 * @see StardogDBMS#login(String,String,char[])
	 * @see StardogDBMS#login(String,char[])
	 */
	public static final class LoginConfiguration {

        /**
         * The defaults apply unless credentials() is called. The password array is stored by
         * reference.
         */
        private String serverUrl = EMBEDDED_SERVER_URL;
        private String username = DEFAULT_USERNAME;
        private char[] password = DEFAULT_PASSWD;

        private LoginConfiguration(String theUrl) {
            Preconditions.checkNotNull(serverUrl);
            this.serverUrl = theUrl;
        }

        public LoginConfiguration credentials(String theUsername, char[] thePassword) {
            this.username = theUsername;
            this.password = thePassword;

            return this;
        }

        public StardogDBMS login() throws StardogException {
            // The driver is picked by the server URL; the same URL is then passed to create the
            // admin client.
            AdminClient client = driverManager.getDriver(serverUrl).createAdminClient(serverUrl);

            StatefulAdminClient admin = new StatefulAdminClient(client, username, password);

            // The DBMS keeps the URL so builders can return connection configurations for the same
            // server.
            return new StardogDBMS(serverUrl, username, password, admin);
        }
    }
}
