/*
 * Runs database operations for a process: it holds the loaded databases by name, authenticates
 * callers as Shiro subjects bound to the calling thread, checks their permissions and license
 * limits, and keeps the database catalog in systemInfo up to date. The constructor locks the home
 * directory, registers the enabled event listeners, wraps the user, role and permission managers
 * in auditing decorators when auditing is on, installs the Shiro security manager and then loads
 * each online database. A client calls login (or authenticate) first and then getConnection, whose
 * TransactionalConnection ties writes to a transaction id held in txTracker. Create, copy, drop,
 * migrate, online, offline and option changes post KernelEvents to the event bus, with a Failure
 * flag on security errors. Shutdown runs from a JVM shutdown hook, which a scheduled ShutdownJob
 * starts by exiting the process.
 */
package com.clarkparsia.stardog;

import static java.lang.String.format;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.common.base.FormattingResourceBundle;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.Licenses;
import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexStrategy;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.PartitionedMetadata;
import com.clarkparsia.stardog.query.DelegatingIndexQuery;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.clarkparsia.stardog.util.DateTime;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import info.aduna.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.AbstractSessionManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The kernel for database operations.  The rule to follow in this class is: (1) the public visibility methods must make sure that the caller
 * is allowed to perform the requested operation on the specified database; and, (2) the private/protected methods should not perform authorization checks.
 * </p>
 */
@Singleton
public final class StardogKernel {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(StardogKernel.class);

	/**
	 * License limits, read once in the constructor by looking up these keys on the license as
	 * Integer values. The database count is compared with the catalog size in checkDatabaseLimit,
	 * and the connection count with one database's open connections in checkConnectionLimit.
	 */
	private static final InfoProperty<Integer>
		DATABASE_COUNT_LIMIT = StardogLicense.property("database.count.limit", Integer.class),
		CONNECTION_LIMIT = StardogLicense.property("database.connection.limit", Integer.class);

	/**
	 * Session attribute key. login stores the client address under it, and startShutdown and
	 * AuditingDatabaseConnection.close read it back to put the address on their audit events.
	 */
	protected static final String SESSION_IP = "session.ip";

	/**
	 * Key in the Metadata that authenticate returns. It reports whether the connection opened
	 * there for the requested reasoning type had reasoning.
	 */
	public static final ConfigProperty<Boolean> REASONING_ENABLED = MetaProperty.config("reasoning.enabled", true).build();

	/**
	 * Tracks the state of active transactions in the kernel
	 */
	protected final TxTracker txTracker;

	/**
	 * The index IO factory used by the kernel to load databases
	 */
	private final IndexIO indexIO;

	/**
	 * The sys.info implementation
	 */
	private final SystemInfo systemInfo;

	/**
	 * The collection of databases opened in the kernel, configured to support concurrent reads/writes.
	 */
	private final Map<String, Database> databases = new MapMaker().concurrencyLevel(16).makeMap();

	/**
	 * The factory for loading databases that have been put online
	 */
	private final DatabaseFactory databaseFactory;

	/**
	 * The reference to the quartz scheduler
	 */
	private final Scheduler scheduler;

	/**
	 * Lucene lock factory rooted at the home directory. shutdown keeps it so it can delete the
	 * lock file by name if releasing the lock fails.
	 */
	private final SimpleFSLockFactory lockFactory;

	/**
	 * Lock on the "system.lock" file, obtained in the constructor and held for the kernel's
	 * lifetime. shutdown releases it only while isLocked() still reports it held.
	 */
	private final Lock systemLock;

	/**
	 * Bulk loader factory. Each DatabaseBuilderImpl copies it into its own field and uses it to
	 * build the index for a new database.
	 */
	private final IndexBulkLoaderFactory bulkLoaderFactory;

	private final StardogLicense license;

	/**
	 * Limit object placed under IndexLimit.KEY in the index options of each database built by
	 * DatabaseBuilderImpl.create.
	 */
	private final IndexLimit indexLimit;

	/**
	 * Largest allowed catalog size. The check is "size >= limit": with a limit of 5 and 5
	 * databases in the catalog, creating or copying a sixth fails.
	 */
	private final int databaseLimit;

	/**
	 * Per-database cap on open connections. It is checked only when getConnection opens a new
	 * connection (tid == null). Joining an existing transaction skips the check.
	 */
	private final int connectionLimit;

	/**
	 * Bus that receives KernelEvents. Nothing is posted to it unless auditEnabled is true.
	 */
	private final EventBus eventBus;

	/**
	 * Extensions that receive the DropDatabase event synchronously before a drop. The set is empty
	 * when Guice binds none.
	 */
	private final Set<KernelExtension> extensions;

	/**
	 * Managers returned by the public getters. When auditEnabled is true, these are the auditing
	 * decorators built in the constructor; otherwise they are the injected instances.
	 */
	private final UserManager userManager;
	private final RoleManager roleManager;
	private final PermissionManager permissionManager;

	/**
	 * True when at least one enabled listener was registered or the system property
	 * stardog.test.mode equals "true". It gates both postEvent and the wrapping of the three
	 * managers.
	 */
	private final boolean auditEnabled;

	/**
	 * Constructs a new Stardog Kernel using the specified guice injected dependencies
	 *
	 * @param databaseFactory	the factory for creating database instances from configuration
	 * @param realm the realm of users and roles to use for authentication and authorization
	 * @param indexIO the IO layer for database storage
	 * @throws StardogException if there is a problem creating the kernel
	 */
	@Inject
	StardogKernel(final DatabaseFactory databaseFactory,
	              final Realm realm,
	              final IndexIO indexIO,
	              final SystemInfo systemInfo,
	              final TxTracker tracker,
	              final Scheduler scheduler,
				  final RoleManager roleManager,
				  final UserManager userManager,
				  final PermissionManager permissionManager,
				  final OptionalConstructorParam<Set<KernelExtension>> extensions,
				  final OptionalConstructorParam<Set<KernelEventListener>> listeners,
	              @Named("stardog.home") final File stardogHome,
	              final IndexBulkLoaderFactory bulkLoaderFactory,
	              final EventBus eventBus,
	              final StardogLicense license,
	              final IndexLimit indexLimit) throws StardogException {
		// The limits are read before the home directory is locked. The Integer values are unboxed
		// into the int fields.
		this.license = license;
		this.indexLimit = indexLimit;
		this.databaseLimit = this.license.getData(DATABASE_COUNT_LIMIT);
		this.connectionLimit = this.license.getData(CONNECTION_LIMIT);

		// protect the stardog home directory.  Only one instance of Stardog can write to a single home dir, this lock is a file in the home
		// dir that protects it.
		File lockFile = new File(stardogHome, "system.lock");
		try {
			// SimpleFSLockFactory creates its lock files inside the given directory. The
			// no-argument obtain() tries once and returns false, without waiting, when the lock
			// file is already held.
			lockFactory = new SimpleFSLockFactory(stardogHome);
			systemLock = lockFactory.makeLock("system.lock");
			if (!systemLock.obtain()) {
				LOG.error(format("Stardog home is currently locked, cannot start kernel.  Multiple instances of Stardog cannot use the same home directory, \n" +
				                 "shutdown the current Stardog server before starting another.  If no other server is running and the Stardog home directory \n" +
				                 "appears to be locked, you may remove the file '%s' from your Stardog home directory to remove the lock.",
				                 lockFile.getAbsolutePath()));
				// The process exits with status 1 here instead of throwing. The shutdown hook is
				// not registered yet at this point, so it does not run for this exit.
				System.exit(1);
			}
		}
		catch (IOException e) {
			LOG.error(format("There was a fatal error locking the system directory.  The system directory may already be locked. If you have another server running, you may not start a new one. If\n" +
			                 "there is no other server running, the lock file '%s' may not have been correctly cleaned up.  You can safely\n" +
			                 "delete the lock file from your Stardog home directory and try again.  If no other server is running and the lock file is not present, there\n" +
			                 "was an indeterminate IO problem when creating the lock.",
			          lockFile.getAbsolutePath()), e);

			// I/O errors while locking are rethrown unchecked. This happens before the shutdown
			// hook and the security manager are set up.
			throw new RuntimeException(e);
		}

		this.eventBus = eventBus;

		int listenerCount = 0;

		// The listener set is optional; or() supplies an empty set when none is bound. Only
		// listeners whose isEnabled() is true are counted and registered with the bus.
		for (KernelEventListener listener : listeners.or(Collections.<KernelEventListener>emptySet())) {
			if (listener.isEnabled()) {
				listenerCount++;

				this.eventBus.register(listener);
			}
		}

		// Example: with two listeners of which one is enabled, the count is 1 and auditing is on.
		// With none enabled and the property unset, auditing is off and every postEvent call
		// returns without posting.
		this.auditEnabled = listenerCount > 0 || System.getProperty("stardog.test.mode", "false").equals("true");

		this.extensions = extensions.or(Collections.<KernelExtension>emptySet());

		this.bulkLoaderFactory = bulkLoaderFactory;

		txTracker = tracker;

		this.indexIO = indexIO;

		this.systemInfo = systemInfo;
		this.databaseFactory = databaseFactory;

		this.scheduler = scheduler;

		// Each decorator calls its delegate, then posts a success event, or a Failure-flagged
		// event when the delegate throws StardogSecurityException.
		this.userManager = auditEnabled ? new AuditingUserManager(userManager) : userManager;
		this.roleManager = auditEnabled ? new AuditingRoleManager(roleManager) : roleManager;
		this.permissionManager = auditEnabled ? new AuditingPermissionManager(permissionManager) : permissionManager;

		// A new Shiro security manager is built over the injected realm and installed process-wide
		// through SecurityUtils. After this, SecurityUtils.getSubject anywhere in the process
		// authenticates and authorizes against this realm.
		DefaultSecurityManager securityManager = new DefaultSecurityManager();
		securityManager.setRealm(realm);
		// A global session timeout of -1 tells Shiro's session manager that sessions never expire.
		// The cast is guarded, because only AbstractSessionManager exposes this setter.
		if (securityManager.getSessionManager() instanceof AbstractSessionManager) {
			((AbstractSessionManager) securityManager.getSessionManager()).setGlobalSessionTimeout(-1);
		}
		SecurityUtils.setSecurityManager(securityManager);

		// clean up the kernel at shutdown
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs the kernel cleanup when the JVM exits, including exits caused by
				// System.exit in ShutdownJob and startShutdown.
				shutdown();
			}
		});

		// The license banner is printed before any database is loaded.
		printLicense(this.license.getInfo());

		try {
			// If initialization fails, shutdown releases the home lock, closes the catalog and
			// stops the scheduler before the wrapped exception propagates. The hook registered
			// above will call shutdown again at JVM exit.
			initializeDatabases();
		}
		catch (StardogException e) {
			shutdown();
			throw new StardogException("Stardog database kernel failed to initialize, cannot start", e);
		}
	}

	/**
	 * Writes a banner to standard output between two rules of 60 asterisks. It shows the licensee
	 * and the license type, then either a no-expiry line or the time left with the expiration
	 * date.
	 */
	private static void printLicense(final LicenseInfo info) {
		System.out.println();
		System.out.println(Strings.repeat("*", 60));
		System.out.println("This copy of Stardog is licensed to " + Licenses.getLicensee(info));
		System.out.println(format("This is a %s license", info.getType()));
		if (!Licenses.expires(info)) {
			System.out.println("This license does not expire.");
		}
		else {
			System.out.println(format("This license will expire in %s on %s", Licenses.getDurationInfo(info), Dates.date(Licenses.getExpirationDate(info))));
		}
		System.out.println(Strings.repeat("*", 60));
		System.out.println();
		System.out.println("                                                             :;   \n                                      ;;                   `;`:   \n  `'+',    ::                        `++                    `;:`  \n +###++,  ,#+                        `++                    .     \n ##+.,',  '#+                         ++                     +    \n,##      ####++  ####+:   ##,++` .###+++   .####+    ####++++#    \n`##+     ####+'  ##+#++   ###++``###'+++  `###'+++  ###`,++,:     \n ####+    ##+        ++.  ##:   ###  `++  ###  `++` ##`  ++:      \n  ###++,  ##+        ++,  ##`   ##;  `++  ##:   ++; ##,  ++:      \n    ;+++  ##+    ####++,  ##`   ##:  `++  ##:   ++' ;##'#++       \n     ;++  ##+   ###  ++,  ##`   ##'  `++  ##;   ++:  ####+        \n,.   +++  ##+   ##:  ++,  ##`   ###  `++  ###  .++  '#;           \n,####++'  +##++ ###+#+++` ##`   :####+++  `####++'  ;####++`      \n`####+;    ##++  ###+,++` ##`    ;###:++   `###+;   `###++++      \n                                                    ##   `++      \n                                                   .##   ;++      \n                                                    #####++`      \n                                                     `;;;.        \n");
		System.out.println(Strings.repeat("*", 60));
	}

	/**
	 * Each of the three getters returns the auditing decorator when auditEnabled is true, so calls
	 * made through it post events.
	 */
	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public RoleManager getRoleManager() {
		return roleManager;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	/**
	 * True for a database that is loaded in memory, or that is merely listed in the catalog. An
	 * offline database that is not in the map still counts through systemInfo.list().
	 */
	public boolean exists(final String dbName) throws StardogException {
		return databases.containsKey(dbName) || systemInfo.list().contains(dbName);
	}

	/**
	 * Logs in the user with the given credentials and binds the subject to the current thread
	 *
	 * @param ip			the address the request came from
	 * @param username		the username for authentication
	 * @param password		the password associated with the username
	 * @throws StardogAuthenticationException if the user could not be authenticated
	 */
	public synchronized void login(final String ip, final String username, final char[] password) throws StardogAuthenticationException {
		// Shiro returns the subject bound to this thread, or an unauthenticated one. Like every
		// synchronized method here, login locks the single kernel instance, so concurrent logins,
		// connections and creates run one at a time.
		Subject sub = SecurityUtils.getSubject();
		boolean auth = sub.isAuthenticated(); 

		// A new login happens only when the thread's subject is unauthenticated, has no principal,
		// or belongs to a different user. When the thread is already authenticated as the same
		// username, the existing subject is reused and the credentials are not checked again.
		if (!auth || sub.getPrincipal() == null || !sub.getPrincipal().equals(username)) {

			if (auth) {
				LOG.info("Authenticating user {} to replace {}", sub.getPrincipal(), username);
			}

			// A fresh subject is built, so the new login never inherits the previous principal.
			// The old subject is not logged out here.
			sub = new Subject.Builder().buildSubject();

			// A null username is checked first, so the failure event carries a null user.
			if (username == null) {
				postFailure(KernelEventType.Authentication, username, ip, "No username provided");
				throw new StardogAuthenticationException("Username not contained in connection properties");
			}

			// An empty password array is rejected the same way as a null one, before Shiro is
			// called.
			if (password == null || password.length == 0) {
				postFailure(KernelEventType.Authentication, username, ip, "No password provided");
				throw new StardogAuthenticationException("Password not contained in connection properties");
			}

			final UsernamePasswordToken token = new UsernamePasswordToken(username, password);

			try {
				sub.login(token);
			}
			catch (UnknownAccountException e) {
				postFailure(KernelEventType.Authentication, username, ip, e);
				throw new StardogAuthenticationException(format("Authentication failed because account '%s' is unknown", username), e);
			}
			catch (IncorrectCredentialsException e) {
				// Here a fixed cause string is posted instead of describeFailure's text, so the
				// audit event reads "Invalid credentials" rather than "Authentication Failed".
				postFailure(KernelEventType.Authentication, username, ip, "Invalid credentials");
				throw new StardogAuthenticationException(format("Authentication failed because an incorrect password was provided for account '%s'", username), e);
			}
			catch (AuthenticationException e) {
				postFailure(KernelEventType.Authentication, username, ip, e);
				throw new StardogAuthenticationException(format("Authentication failed for account '%s'", username), e);
			}
		}
		
		// bind the subject to the current thread and remember where the request came from
		ThreadContext.bind(sub);
		// getSession() creates a session when the subject has none. The address stored here is
		// what later audit events report.
		sub.getSession().setAttribute(SESSION_IP, ip);
		
		// Guards the postcondition: whichever branch ran, the bound subject must now be
		// authenticated.
		Preconditions.checkState(sub.isAuthenticated(), "Subject login completed but still not authenticated");
	}

	/**
	 * Logs the caller in. When dbName is given, it also validates the options, checks read or
	 * write access, and opens and closes one connection only to read its searchable and reasoning
	 * flags. With a null dbName both flags stay false. The database must already be loaded,
	 * because getDatabase fails for names that are only in the catalog.
	 */
	public synchronized Metadata authenticate(final String ip, final String username, final char[] password, final String dbName, final Properties options)
		throws StardogException {

		boolean searchable = false, reasoning = false;
		login(ip, username, password);
		if (dbName != null) {
			try {
				validateProperties(options);
				getAuthenticatedSubject();
				checkAccess(dbName);
				// The "reasoning" option defaults to NONE. An unknown name makes valueOf throw
				// IllegalArgumentException, which the catch below wraps in a StardogException.
				final DatabaseConnection dc = getDatabase(dbName).openConnection(ReasoningType.valueOf(options.getProperty("reasoning",
				                                                                                            ReasoningType.NONE.name())));
				searchable = dc.isSearchable();
				reasoning = dc.isReasoning();

				dc.close();
			}
			catch (Exception e) {
				// A failure event is posted for any exception here, not only security ones.
				// Non-security causes are described as "Invalid access to resource".
				postFailure(KernelEventType.Authentication, username, ip, e);
				Throwables.propagateIfInstanceOf(e, StardogException.class);
				throw new StardogException(e);
			}
		}

		// The success event is posted on both paths, with or without a database.
		postEvent(KernelEventType.Authentication, username, ip);
		return Metadata.create().set(DatabaseOptions.SEARCHABLE, searchable)
				.set(REASONING_ENABLED, reasoning)
				.immutable();
	}

	/**
	 * Posts an event with the user, the address and the cause text, flagged as a Failure.
	 */
	private void postFailure(KernelEventType type, String user, String ip, String cause) {
		postEvent(type, user, ip, cause, KernelEvent.Flags.Failure);
	}

	private void postFailure(KernelEventType type, String user, String ip, Throwable cause) {
		postFailure(type, user, ip, describeFailure(cause));
	}

	/**
	 * Maps an exception to fixed audit text. Authorization types give "Authorization Failed",
	 * UnknownAccountException gives "Unknown user", other authentication types give
	 * "Authentication Failed", and anything else gives "Invalid access to resource". A null cause
	 * gives null. Example: IncorrectCredentialsException is an AuthenticationException but not an
	 * unknown account, so it maps to "Authentication Failed".
	 */
	private String describeFailure(Throwable cause) {
		String message = null;

		if (cause != null) {
			if (!(cause instanceof StardogAuthorizationException || cause instanceof AuthorizationException)) {
				if (!(cause instanceof StardogAuthenticationException || cause instanceof AuthenticationException)) {
					message = "Invalid access to resource";
				}
				else if (cause instanceof UnknownAccountException) {
					message = "Unknown user";
				}
				else {
					message = "Authentication Failed";
				}
			}
			else {
				message = "Authorization Failed";
			}
		}

		return message;
	}

	/**
	 * Called from TransactionalConnection.close. A connection outside a transaction is closed
	 * outright. A connection inside one is only suspended in txTracker, so a later getConnection
	 * with the same tid can resume it. In both cases the subject captured when the connection was
	 * made is logged out.
	 */
	private void endConnection(final UUID tid, final DatabaseConnection c, final Subject s) throws UnknownTransactionException, StardogException {
		if (c != null) {
			if (tid == null) {
				c.close();
			}
			else {
				// the result of a query may be closed after its request left this thread (the embedded server hands the result itself to the client)
				ThreadContext.bind(s);
				txTracker.suspend(tid);
			}
		}

		// Logout happens even when c is null. The subject stays bound in ThreadContext; only its
		// authentication ends.
		logout(s);
	}

	/**
	 * Returns a connection to the database for the specified transaction
	 *
	 * @param dbName		the database to connect to
	 * @param config		configuration properties required for the connection
	 * @param tid			the transaction ID, can be null, to connect to
	 * @param readOnly		whether or not this connection is readonly
	 * @return a connection to the specified database for the transaction
	 * @throws StardogAuthenticationException if the user associated with the request is not authenticated
	 * @throws StardogAuthorizationException if the user does not have access to the specified database
	 * @throws StardogException if there is a problem creating the database connection
	 * @throws UnknownTransactionException if the specified transaction id is invalid
	 */
	public synchronized KernelDatabaseConnection getConnection(final String dbName, final Properties config, final UUID tid, boolean readOnly) throws StardogAuthenticationException,
			StardogAuthorizationException, StardogException, UnknownTransactionException {
		// A subject must already be authenticated on this thread, normally by an earlier login
		// call.
		getAuthenticatedSubject();

		// Unknown option names are rejected before any database lookup or permission check.
		validateProperties(config);

		try {
			KernelDatabaseConnection connection;

			// If we're trying to connect without an existing transaction to join, then create a connection and a new transaction
			if (tid == null) {
				// getDatabase accepts only loaded databases, so an offline database cannot be
				// connected to.
				Database db = getDatabase(dbName);

				// Let's check the connection limit first and fail fast before perm checking
				checkConnectionLimit(db);

				// If it's read-only, only thing we should check is R
				if (readOnly) {
					// A read-only connection needs only READ. Otherwise checkAccess passes when
					// the user has either READ or WRITE.
					assertReadPerms(dbName);	
				}
				// If it's not read-only, check RW
				else {
					checkAccess(dbName);
				}

				// The requested reasoning type is fixed when the connection opens; NONE is the
				// default.
				ReasoningType reasoning = ReasoningType.valueOf(config.getProperty("reasoning", ReasoningType.NONE.name()));
				// The wrapper records the current thread's subject, which is the one logged out
				// when this connection closes.
				connection = new TransactionalConnection(db.openConnection(reasoning));
			}
			// If we're trying to connect to a transaction, then we need to make sure we always check W and check R
			// only if readOnly.
			else {
				// Joining a transaction always requires WRITE, and READ as well when readOnly is
				// set. Any UnknownTransactionException raised here is rethrown unwrapped by the
				// catch below.
				assertWritePerms(dbName);
				if (readOnly)
					assertReadPerms(dbName);
				connection = new TransactionalConnection(tid, txTracker.resume(tid));
			}

			// The auditing wrapper is added outermost, so its events see the transaction id kept
			// by the inner connection.
			if (StardogConfiguration.get().LOGGING_CONNECTION_EVENT_ENABLED) {
				connection = new AuditingDatabaseConnection(connection);
			}

			return connection;
		}
		catch (Exception e) {
			// Only security failures produce a ConnectionOpen failure event, and only when
			// connection-event logging is enabled.
			if (StardogConfiguration.get().LOGGING_CONNECTION_EVENT_ENABLED && isSecurityFailure(e)) {
				postEvent(KernelEventType.ConnectionOpen, toStringOrNull(tid), KernelEvent.Flags.Failure);
			}

			// if we're throwing an exception, we should log out.
			try {
				// The thread's subject is logged out on any failure, so it does not stay
				// authenticated for the next request on this thread. Errors from logout are
				// swallowed so that the original cause is the one reported.
				logout();
			} catch (Exception logoutE) {
				// ignored, the original exception is rethrown below
			}

			// StardogException and UnknownTransactionException pass through unchanged; anything
			// else is wrapped in a StardogException.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			Throwables.propagateIfInstanceOf(e, UnknownTransactionException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * Validates the connection properties used to configure the connection in the
	 * kernel don't contain any invalid properties we might have missed client-side
	 * @param props		the properties to validate
	 * @throws StardogException if the connection properties are invalid
	 */
	private void validateProperties(final Properties props) throws StardogException {
		// stringPropertyNames also includes keys from the Properties defaults. A single name
		// missing from VALID_PROPERTY_NAMES, such as a misspelled key, fails the whole call; empty
		// properties pass.
		for (String name : props.stringPropertyNames()) {
			if (!ConnectionConfiguration.VALID_PROPERTY_NAMES.contains(name)) {
				throw new StardogException("Unrecognized connection property: " + name);
			}
		}
	}

	/**
	 * Checks that the user may read or write the database
	 *
	 * @param dbName		the database to check
	 * @throws StardogAuthenticationException if the user associated with the request is not yet authenticated
	 * @throws StardogAuthorizationException if the user has neither read nor write access to the specified database
	 */
	private void checkAccess(final String dbName) throws StardogAuthenticationException, StardogAuthorizationException {
		// Read is tried first, and write only when read is denied. When both are denied, the read
		// exception is rethrown, so the message mentions read permissions. Authentication failures
		// propagate at once, without the second try.
		try {
			assertReadPerms(dbName);
		}
		catch (StardogAuthorizationException e) {
			try {
				assertWritePerms(dbName);
			}
			catch (StardogAuthorizationException ex) {
				throw e;
			}
		}
	}

	/**
	 * Requires an authenticated subject, then rethrows a denial with a message naming the
	 * subject's principals and the database. Only the original exception's cause is kept, not the
	 * exception itself.
	 */
	public void assertReadPerms(final String dbName) throws StardogAuthenticationException, StardogAuthorizationException {
		Subject sub = getAuthenticatedSubject();

		try {
			SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE, dbName);
		}
		catch (StardogAuthorizationException e) {
			PrincipalCollection principal = sub.getPrincipals();
			throw new StardogAuthorizationException(
			                                        format("User does not have read permissions for the index.  User identification \"%s\"; index name \"%s\"",
			                                               principal == null ? "{}" : principal.toString(),
			                                               dbName),
			                                        e.getCause());
		}
	}

	/**
	 * The WRITE counterpart of assertReadPerms, with the same message shape and cause handling.
	 */
	public void assertWritePerms(final String dbName) throws StardogAuthenticationException, StardogAuthorizationException {
		Subject sub = getAuthenticatedSubject();

		try {
			SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE, dbName);
		}
		catch (StardogAuthorizationException e) {
			PrincipalCollection principal = sub.getPrincipals();
			throw new StardogAuthorizationException(format("User does not have write permissions for the index.  User identification \"%s\"; index name \"%s\"",
			                                               principal == null ? "{}" : principal.toString(),
			                                               dbName),
			                                        e.getCause());
		}
	}
	
	/**
	 * Returns the thread's subject only when it is authenticated. Otherwise the message includes
	 * the principal, which prints as "null" for an anonymous subject.
	 */
	private Subject getAuthenticatedSubject() throws StardogAuthenticationException {
		Subject sub = SecurityUtils.getSubject();

		if (sub.isAuthenticated()) {
			return sub;
		}
		else {
			throw new StardogAuthenticationException(format("Connection user '%s' is not authenticated.", sub.getPrincipal()));
		}
	}

	/**
	 * Creates an in-memory database with default options and no input files. The builder's create
	 * step checks the permission and the name.
	 */
	public ConnectionConfiguration createMemory(final String name) throws StardogException {
		getAuthenticatedSubject();
		checkValidName(name);
		return memory(name).create();
	}

	/**
	 * Only authentication and the name are checked here. Nothing is created until create() is
	 * called on the returned builder.
	 */
	public DatabaseBuilder.MemDatabaseBuilder memory(final String name) throws StardogException {
		getAuthenticatedSubject();
		checkValidName(name);
		return new MemDatabaseBuilderImpl(name);
	}

	/**
	 * Returns a builder whose constructor already sets PERSIST to true.
	 */
	public DatabaseBuilder.DiskDatabaseBuilder disk(final String name) throws StardogException {
		getAuthenticatedSubject();
		checkValidName(name);
		return new DiskDatabaseBuilderImpl(name);
	}
	
	private void checkValidName(final String name) throws StardogException {
		Stardog.assertValidName(name);
	}

	/**
	 * Example: with a limit of 3, creation is allowed at catalog sizes 0 to 2, and fails once the
	 * size is 3.
	 */
	private void checkDatabaseLimit() throws StardogLicenseException {
		if (systemInfo.size() >= databaseLimit) {
			throw new StardogLicenseException("Number of databases exceeds the limit allowed by the license: " + databaseLimit);
		}
	}

	/**
	 * The same ">=" rule, applied to one database's current number of open connections.
	 */
	private void checkConnectionLimit(final Database db) throws StardogLicenseException {
		if (db.getOpenConnectionCount() >= connectionLimit) {
			throw new StardogLicenseException("Number of open connections exceeds the limit allowed by the license: " + connectionLimit);
		}
	}

	/**
	 * Requires READ, DELETE and CREATE on the database, then confirms it is in the catalog. Its
	 * files under home/dbName are then migrated in place by indexIO.
	 */
	public void migrate(final String dbName) throws StardogException {
		try {
			getAuthenticatedSubject();
			SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE, dbName);
			SecurityUtil.checkPermission(ActionType.DELETE, ResourceType.DATABASE, dbName);
			SecurityUtil.checkPermission(ActionType.CREATE, ResourceType.DATABASE, dbName);

			// an unknown database is a missing resource, as the command line expects
			if (systemInfo.getInfo(dbName) == null) {
				throw new ResourceNotFoundException(String.format("Database '%s' does not exist.", dbName));
			}

			// The database directory is derived from the home directory and the database name.
			indexIO.migrate(new File(Stardog.getHome(), dbName));

			postEvent(KernelEventType.Migrate, dbName);
		}
		catch (IOException e) {
			throw new StardogException("Database migration failed", e);
		}
		catch (IndexException e) {
			throw new StardogException("Database migration failed", e);
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.Migrate, dbName, KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Requires READ on the source and CREATE on the target. It then checks, in order: the source
	 * exists, the target name is free, the source is persistent, the target name is valid, the
	 * license limit allows one more, and the source is offline. Only then are the files copied and
	 * a catalog entry added.
	 */
	public void copy(final String source, final String target) throws StardogException {
		try {
			getAuthenticatedSubject();
			SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE, source);
			SecurityUtil.checkPermission(ActionType.CREATE, ResourceType.DATABASE, target);

			IndexInfo sourceInfo = systemInfo.getExistingInfo(source);

			if (systemInfo.getInfo(target) != null) {
				throw new StardogException("New name already in use: " + target);
			}

			// A memory database that is not persistent has no files to copy, so it is refused.
			if (!sourceInfo.isPersist()) {
				throw new StardogException("Cannot copy a non-persistent memory database");
			}

			checkValidName(target);

			checkDatabaseLimit();

			// The source must be offline while its files are copied.
			checkOffline(source, "Cannot copy an online database");

			indexIO.copy(new File(Stardog.getHome(), source), new File(Stardog.getHome(), target));

			// The new entry starts with the source's options, renamed to the target and marked
			// offline. For example, copy("a", "b") leaves "b" offline until online() is called.
			Metadata options = sourceInfo.getOptions().copy();
			options.set(DatabaseOptions.NAME, target);
			options.set(DatabaseOptions.ONLINE, false);

			systemInfo.add(IndexInfo.create(options));

			// The event value is the list [source, target].
			postEvent(KernelEventType.Copy, Lists.newArrayList(source, target));
		}
		catch (IOException e) {
			throw new StardogException("Database copy failed", e);
		}
		catch (IndexException e) {
			throw new StardogException("Database copy failed", e);
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.Copy, Lists.newArrayList(source, target), KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * getIndexInfo fails for names missing from the catalog. A null message falls back to
	 * "Database is not offline".
	 */
	private void checkOffline(final String name, String message) throws StardogException {
		if (getIndexInfo(name).isOnline()) {
			throw new StardogException(message == null ? "Database is not offline" : message);
		}
	}

	/**
	 * Logs a user out.
	 */
	public synchronized void logout() {
		// Logs out the subject bound to the current thread, if it is authenticated.
		if (SecurityUtils.getSubject().isAuthenticated()) {
			SecurityUtils.getSubject().logout();
		}
	}

	/**
	 * Logs a user out.
	 */
	public synchronized void logout(Subject sub) {
		// Logs out the given subject, which need not be the one bound to this thread.
		if (sub.isAuthenticated()) {
			sub.logout();
		}
	}

	/**
	 * Extensions run in the set's iteration order. The first exception propagates, and the
	 * remaining extensions are not called.
	 */
	private void dispatchEvent(final KernelEvent event) throws StardogException {
		for (KernelExtension ext : extensions) {
			ext.handleEvent(event);
		}
	}

	/**
	 * The overloads below all end in the full builder overload. Those without user and ip leave
	 * both null.
	 */
	private void postEvent(final KernelEventType type) {
		postEvent(type, (String) null, null, null);
	}

	private void postEvent(final KernelEventType type, final Object value) {
		postEvent(type, null, null, value);
	}

	/**
	 * Calls such as postEvent(type, name, Flags.Failure) resolve here, not to the (type, user, ip)
	 * overload, because Flags is not a String.
	 */
	private void postEvent(final KernelEventType type, final Object value, final KernelEvent.Flags... flags) {
		postEvent(type, null, null, value, flags);
	}

	private void postEvent(final KernelEventType type, final String user, final String ip) {
		postEvent(type, user, ip, null);
	}

	private void postEvent(final KernelEventType type, final String user, final String ip, final Object value) {
		// Passes a null flags array. The builder step below treats null and empty the same.
		postEvent(type, user, ip, value, (KernelEvent.Flags[]) null);
	}

	/**
	 * EnumSet.copyOf on a plain collection throws when it is empty, so the empty case is built
	 * with noneOf instead. Example: no flags gives an empty set, and one Failure flag gives
	 * {Failure}.
	 */
	private void postEvent(final KernelEventType type, final String user, final String ip, final Object value, final KernelEvent.Flags... flags) {
		if (auditEnabled) {
			KernelEvent.KernelEventBuilder b = KernelEvent.builder()
					.type(type)
					.user(user)
					.ip(ip)
					.value(value)
					.flags(flags == null || flags.length == 0 ?
						   EnumSet.noneOf(KernelEvent.Flags.class) :
						   EnumSet.copyOf(Lists.newArrayList(flags)));

			eventBus.post(b.create());
		}
	}

	/**
	 * Posts an event built elsewhere. deleteDb uses it so that the extensions and the bus see the
	 * same event object.
	 */
	private void postEvent(final KernelEvent ev) {
		if (auditEnabled) {
			eventBus.post(ev);
		}
	}

	/**
	 * Delete a database
	 * @param database		the database to delete
	 * @throws StardogException if there is a problem deleting the database
	 */
	public synchronized void deleteDb(final String database) throws StardogException {
		// Order: authenticate, refuse "system", validate the name, confirm existence, check
		// DELETE, let the extensions see the event, post it, remove the catalog entry, close the
		// loaded instance, delete the files. The event is posted before the catalog removal, so
		// later failures still leave it on the bus.
		try {
			getAuthenticatedSubject();

			if ("system".equals(database)) {
				throw new StardogException("Cannot delete the system database");
			}

			checkValidName(database);

			if (!exists(database)) {
				throw new StardogException(MESSAGES.get("delete.error.notexist", database));
			}

			SecurityUtil.checkPermission(ActionType.DELETE, ResourceType.DATABASE, database);

			KernelEvent event = KernelEvent.builder().type(KernelEventType.DropDatabase).value(database).create();

			// extensions may veto the drop by throwing; otherwise the event is posted
			dispatchEvent(event);

			postEvent(event);

			// delete reports failure by returning false rather than throwing.
			if (!systemInfo.delete(database)) {
				throw new StardogException(format("There was an unspecified error while attempting to delete database '%s'", database));
			}

			// An offline database is not in the map, so db may be null. Its catalog entry and
			// files are still removed.
			Database db = databases.remove(database);

			if (db != null) {
				db.close();
			}

			System.gc(); // trigger GC before deleting the database files

			// At this point the catalog entry is already gone. A failure here concerns only
			// leftover files.
			if (!FileUtil.deltree(new File(Stardog.getHome(), database))) {
				throw new StardogException("Database successfully dropped from the system, but Stardog was unable to delete some or all database files from the disk.  You may safely remove these files without affecting Stardog.");
			}
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.DropDatabase, database, KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Requires READ and an offline database. Progress output goes to an in-memory buffer and is
	 * printed to standard output as UTF-8 after the optimization finishes.
	 */
	public void optimize(final String name) throws StardogException {
		try {
			getAuthenticatedSubject();

			SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE, name);

			checkOffline(name, "Cannot optimize an online database");

			ByteArrayOutputStream optimizeOutput = new ByteArrayOutputStream();
			ProgressMonitor monitor = ProgressMonitor.minimal("Optimizing database", optimizeOutput);
			try {
				systemInfo.get(name).optimize();
			}
			catch (IndexException e) {
				throw new StardogException(e);
			}
			finally {
				// The monitor is stopped in finally, so it also stops when optimization fails.
				monitor.stop();
			}
			System.out.println(new String(optimizeOutput.toByteArray(), Charsets.UTF_8));

			postEvent(KernelEventType.Optimize, name);
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.Optimize, name, KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Initializes all databases that require it
	 */
	private void initializeDatabases() throws StardogException {
		// Loads the catalog from disk. The name list below comes from it.
		systemInfo.read();

		// setup the thread to use the system subject to bypass the security checks.
		ThreadContext.bind(systemSubject());

		try {
			// Each online database is loaded without a CreateDatabase event and then registered. A
			// failure on one database is logged and skipped, so the others still load. Only errors
			// from read() or list() reach the constructor.
			for (String db : systemInfo.list()) {
				try {
					final IndexInfo info = systemInfo.getInfo(db);
					if (info.isOnline()) {
						registerDatabase(loadDatabase(db, false));
					}
					else {
						LOG.debug("Skipping initialization of {}, it is not online", db);
					}
				}
				catch (Exception e) {
					LOG.error("Database {} will not be available because there was an error initializing the database: {}", db, e.getMessage());
					LOG.debug("Error initializing database " + db, e);
				}
			}
		}
		finally {
			// Unbinding in finally keeps the constructing thread from keeping the all-permitting
			// subject.
			ThreadContext.unbindSubject();
		}
	}

	/**
	 * Register a database instance with the kernel
	 * @param db		the database to register
	 */
	private void registerDatabase(Database db) {
		// Entries are keyed by db.getName(). An existing entry under the same name is replaced.
		databases.put(db.getName(), db);
	}

	/**
	 * Returns a subject who is authenticated and allowed to do anything
	 */
	private Subject systemSubject() {
		// A subject whose isAuthenticated() always returns true and whose four permission-check
		// overrides return without error. This class binds it only during startup loading and
		// shutdown.
		return new DelegatingSubject(SecurityUtils.getSecurityManager()) {
			@Override
			public boolean isAuthenticated() {
				return true;
			}

			public void checkPermissions(String... permissions) throws AuthorizationException {

			}

			public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {

			}

			@Override
			public void checkPermission(String permission) throws AuthorizationException {

			}

			public void checkPermission(Permission permission) throws AuthorizationException {

			}
		};
	}

	/**
	 * Add a shutdown request to the scheduler
	 */
	public void startShutdown() {
		// Logs who asked, posts a Shutdown event with that user and the session address, and
		// schedules an immediate ShutdownJob. The process exit happens on a scheduler thread, not
		// on the calling thread.
		LOG.info("Kernel shutdown requested by {}", SecurityUtil.getAuthenticatedUsername());

		postEvent(KernelEventType.Shutdown, SecurityUtil.getAuthenticatedUsername(), (String)SecurityUtils.getSubject().getSession().getAttribute(SESSION_IP));

		JobDetail job = JobBuilder.newJob(ShutdownJob.class)
								  .withIdentity("job:" + System.currentTimeMillis(), "shutdown")
								  .build();
		// ShutdownJob parses this code, so the process exits with status 0.
		job.getJobDataMap().put("code", "0");

		Trigger trigger = TriggerBuilder.newTrigger()
						                .withIdentity("trigger:" + System.currentTimeMillis(), "shutdown")
						                .startNow()
						                .forJob(job)
						                .build();

		try {
			scheduler.scheduleJob(job, trigger);
		}
		catch (SchedulerException e) {
			LOG.error("There was a problem with the Scheduler.", e);

			// When scheduling fails, the process exits at once with status 0. The shutdown hook
			// still runs the cleanup.
			System.exit(0);
		}
	}

	/**
	 * Attempts to clean up and shutdown the kernel: removes non-persistent memory databases from the system catalog, closes the
	 * catalog, the databases and the scheduler, and releases the lock on the home directory.
	 */
	private void shutdown() {
		// Order: bind the system subject, delete non-persistent memory databases from the catalog,
		// close the catalog, close each loaded database, stop the scheduler. Then, in finally,
		// unbind the subject, stop the executor and release the home lock.
		try {
			// we must do this in order to be allowed to call certain close methods in the system.
			ThreadContext.bind(systemSubject());

			LOG.info("Shutting down Stardog...");

			// remove all in-memory non-persisted databases.
			StardogException ex = null;

			try {
				// Loops over a copy of the names, so entries removed by delete do not disturb the
				// loop.
				for (String dbName : Lists.newArrayList(systemInfo.list())) {
					final IndexInfo info = systemInfo.getInfo(dbName);
					// Only memory databases without PERSIST are removed. Persistent memory
					// databases keep their catalog entries.
					if (!info.isPersist() && IndexOptions.isMemory(info.getOptions())) {
						try {
							systemInfo.delete(dbName);
						}
						catch (StardogException e) {
							// The loop continues after a failed delete. Only the last failure is
							// kept for the warning below.
							ex = e;
						}
					}
				}
			}
			catch (StardogException e) {
				LOG.warn("Failed to cleanly close the system catalog");
			}

			if (ex != null) {
				LOG.warn("Failed to clean up in memory databases from system catalog.", ex);
			}

			try {
				systemInfo.close();
			}
			catch (StardogException e) {
				LOG.warn("Failed to close system catalog.", e);
			}

			// Each database is closed separately; a failure is logged and the rest are still
			// closed.
			for (Database db : databases.values()) {
				try {
					db.close();
				}
				catch (StardogException e) {
					LOG.warn(format("Failed to close %s", db.getName()), e);
				}
			}

			try {
				if (scheduler.isStarted()) {
					LOG.debug("Shutting down scheduler...");
					// false means Quartz does not wait for running jobs. That includes a
					// ShutdownJob whose System.exit call started this hook.
					scheduler.shutdown(false);
				}
			}
			catch (SchedulerException e) {
				LOG.warn("Failed to shutdown scheduler");
			}
		}
		finally {
			// making sure to unbind here in case there is an unchecked exception that occurs so we don't leave the
			// thread context in an unsafe state.
			ThreadContext.unbindSubject();

			try {
				// Runs even when the cleanup above throws an unchecked exception.
				Stardog.shutdownExecutor();
			}
			catch (StardogException e) {
				LOG.warn("Failed to shutdown Stardog.");
			}
			finally {
				try {
					// The isLocked check lets a second run of shutdown, such as the hook after a
					// failed start, skip the release. If release throws, clearLock deletes the
					// lock file by name instead.
					if (systemLock.isLocked()) {
						systemLock.release();
					}
				}
				catch (IOException e) {
					// couldn't unlock it? Lets try and removing it by hand.
					try {
						lockFactory.clearLock("system.lock");
					}
					catch (IOException e1) {
						LOG.warn(format("Unable to remove system lock '%s' for the Stardog home directory during shutdown.  You may delete this file by hand to unlock your home directory.", "system.lock"));
					}
				}
			}
		}
	}

	/**
	 * A name is free only when the catalog has no entry for it. Otherwise DatabaseExistsException
	 * is thrown.
	 */
	private void checkNotExists(final String name) throws StardogException {
		if (systemInfo.getInfo(name) != null) {
			throw new DatabaseExistsException("Database already exists: " + name);
		}
	}

	/**
	 * Callers use this as their existence check and rely on getExistingInfo to reject names
	 * missing from the catalog.
	 */
	private IndexInfo getIndexInfo(final String name) throws StardogException {
		return systemInfo.getExistingInfo(name);
	}

	/**
	 * Builds a Database from the catalog's index without any permission check, and without
	 * registering it; callers call registerDatabase. Timing is measured only when debug logging is
	 * on, so start stays 0 otherwise and is never subtracted.
	 */
	Database loadDatabase(final String dbName, boolean createEvent) throws StardogException {
		long start = 0;
		if (LOG.isDebugEnabled()) {
			start = System.currentTimeMillis();
		}
		Index index = systemInfo.get(dbName);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Index initialized from system information in {} ms", System.currentTimeMillis() - start);
		}

		// The catalog returns null for an unknown name, which is reported as "Unknown database".
		if (index == null) {
			throw new StardogException("Unknown database: " + dbName);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating database");
			start = System.currentTimeMillis();
		}

		// The database gets an OptionsSupplier rather than a fixed snapshot, so each time it asks
		// for options it reads them from the catalog.
		Database db = databaseFactory.create(dbName, new OptionsSupplier(dbName), index);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Database created in {} ms", System.currentTimeMillis() - start);
		}

		db.initialize();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Database '{}' initialized.", dbName);
		}

		if (createEvent) {
			// Only DatabaseBuilderImpl.create passes true. Startup loading and online() post no
			// CreateDatabase event.
			postEvent(KernelEventType.CreateDatabase, dbName);
		}

		return db;
	}

	/**
	 * Get an initialized database
	 * @param name the name of the db
	 * @return the kernel database
	 * @throws StardogException if there is a kernel error
	 * @throws StardogException if the db does not exist
	 */
	synchronized Database getDatabase(String name) throws StardogException {
		// Returns only a database that is both loaded and still in the catalog. A loaded instance
		// whose catalog entry has gone is dropped from the map without being closed. Example: a
		// name that is in the catalog but offline, and so not in the map, still fails with "does
		// not exist".
		if (LOG.isDebugEnabled())
			LOG.debug("Retrieving database '{}' from system.", name);

		if (databases.containsKey(name)) {
			if (systemInfo.getInfo(name) != null) {
				if (LOG.isDebugEnabled())
					LOG.debug("'{}' already loaded", name);

				return databases.get(name);
			}
			else {
				databases.remove(name);
			}
		}
		if (LOG.isDebugEnabled())
			LOG.debug("Database '{}' doesn't exist.", name);

		throw new StardogException(format("Database '%s' does not exist.", name));
	}

	/**
	 * Attempts to put an offline database online.
	 *
	 * @param name		the database name to online
	 * @param strategy	the online strategy to use
	 * @throws StardogException if there is a problem loading the database
	 */
	public synchronized void online(final String name, final DatabaseOnlineStrategy strategy) throws StardogException {
		// the name of the db must exist in sys.info.
		getIndexInfo(name);

		// The check is WRITE on the database's "options" metadata resource, built by
		// createPermissionString. An unknown name has already failed above, without a failure
		// event.
		try {
			SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(name, "options"));
		}
		catch (StardogAuthorizationException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.Online, name, KernelEvent.Flags.Failure);
			}

			throw e;
		}

		// A database marked online in the catalog cannot be put online again.
		if (systemInfo.getInfo(name).isOnline()) {
			LOG.debug("The database {} is already online", name);
			throw new StardogException("The database " + name + " is already online");
		}

		Database db = null;

		try {
			// Non-persistent databases stay in the map when taken offline, so they are
			// re-initialized here. Persistent ones were removed, so getDatabase throws and a fresh
			// instance is loaded and registered instead. A failing initialize also falls through
			// to a fresh load.
			db = getDatabase(name);
			db.initialize();
		}
		catch (StardogException e) {
			db = loadDatabase(name, false);

			registerDatabase(db);
		}

		// The strategy applies the online transition to the instance chosen above.
		strategy.online(db);

		postEvent(KernelEventType.Online, name);
	}

	/**
	 * Attemps to put an online database offline.  This will only succeed if the authenticated user can offline the database
	 * and the database is in fact online.
	 *
	 * @param name		the database name to take offline
	 * @param strategy	the offline strategy to use
	 * @throws StardogException if there is a problem offlining the database
	 */
	public synchronized void offline(final String name, final DatabaseOfflineStrategy strategy) throws StardogException {
		// Uses the same permission as online. The database must be marked ONLINE in its options,
		// and the strategy is applied to the loaded instance.
		try {
			// the name of the db must exist in sys.info.
			getIndexInfo(name);

			SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(name, "options"));

			if (!systemInfo.getInfo(name).getOptions().is(DatabaseOptions.ONLINE)) {
				LOG.debug("The database {} is already offline", name);
				throw new StardogException("The database " + name + " is already offline");
			}

			strategy.offline(getDatabase(name));

			// Only persistent databases leave the map. A non-persistent one stays registered, so
			// online() re-initializes that same instance.
			if (systemInfo.getInfo(name).isPersist()) {
				databases.remove(name);
			}

			postEvent(KernelEventType.Offline, name);
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.Offline, name, KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Returns the list of names of all databases
	 * @return	a list of the databases
	 * @throws StardogException if there is a problem retrieving the list of databases
	 */
	public synchronized Collection<String> list() throws StardogException {
		// Requires only authentication. All catalog names are returned, offline ones included.
		getAuthenticatedSubject();
		return systemInfo.list();
	}

	/**
	 * Persists a configuration option for the database.
	 *
	 * @param dbName	the database to update
	 * @param field		the field to update
	 * @param value		the value to assign
	 * @throws StardogException if there's a problem changing the option
	 */
	public synchronized <T> void setOption(final String dbName, final MetaProperty<T> field, final T value) throws StardogException {
		// Requires WRITE on the database's options resource, and the property must pass
		// MetaProperties.WRITABLE. The new value goes straight to the catalog, which loaded
		// databases read through their OptionsSupplier.
		try {
			getAuthenticatedSubject();

			SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(dbName, "options"));

			if (!MetaProperties.WRITABLE.apply(field)) {
				throw new StardogException("Not allowed to change configuration option: " + field.getName());
			}

			systemInfo.set(dbName, field, value);

			// The event value is [dbName, property name, value text], with a null value written as
			// "null". Example: setting a property to true gives [dbName, its name, "true"].
			postEvent(KernelEventType.SetOption, Lists.newArrayList(dbName, field.getName(), value == null ? "null" : value.toString()));
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.SetOption, Lists.newArrayList(dbName, field.getName(), value == null ? "null" : value.toString()), KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Returns the given index options for the specified index
	 * @param dbName		the index name
	 * @param fields		the properties to get
	 * @return the metadata for the index
	 * @throws StardogException if there's a problem getting the options
	 */
	public synchronized Metadata getOptions(final String dbName, final Set<MetaProperty<?>> fields) throws StardogException {
		try {
			getAuthenticatedSubject();

			Metadata md = systemInfo.get(dbName, fields);

			// The event value is the database name followed by each requested property name, in
			// the iteration order of fields.
			postEvent(KernelEventType.GetOption, Lists.newArrayList(Iterables.concat(Collections.singleton(dbName),
																	 Iterables.transform(fields, MetaProperties.PROP_TO_NAME))));
			
			return md;
		}
		catch (StardogException e) {
			if (isSecurityFailure(e)) {
				postEvent(KernelEventType.GetOption, Lists.newArrayList(Iterables.concat(Collections.singleton(dbName),
																		 Iterables.transform(fields, MetaProperties.PROP_TO_NAME))), KernelEvent.Flags.Failure);
			}

			throw e;
		}
	}

	/**
	 * Turns an optional transaction id into text for events; the id is null when no transaction is
	 * open.
	 */
	private static String toStringOrNull(Object object) {
		return object == null ? null : object.toString();
	}

	/**
	 * Decides whether a failure is audited. Other errors, such as I/O problems or missing
	 * databases, post no failure event.
	 */
	private static boolean isSecurityFailure(Exception e) {
		return e instanceof StardogSecurityException || e instanceof ShiroException;
	}

	/**
	 * Wraps a database connection with transaction state. txId is null until begin and is reset to
	 * null after commit or rollback. Write operations require an open transaction and WRITE
	 * permission.
	 */
	private final class TransactionalConnection extends DelegatingDatabaseConnection implements KernelDatabaseConnection {
			private UUID txId;
			private final Subject subject;

			private TransactionalConnection(final DatabaseConnection connection) {
				this(null, connection);
			}

			private TransactionalConnection(final UUID tid, final DatabaseConnection connection) {
				super(connection);
				this.txId = tid;
				// The subject is captured at construction, so close logs out this connection's
				// user even when called on another thread.
				this.subject = SecurityUtils.getSubject();
			}
			
			public UUID getTxId() {
				return txId;
			}

			@Override
			public void close() throws StardogException {
				try {
					// Closes the connection, or suspends it when a transaction is open, then logs
					// out the captured subject.
					endConnection(txId, super.getConnection(), subject);
				}
				catch (UnknownTransactionException e) {
					throw new StardogException(e);
				}
			}

			@Override
			public void rollback() throws StardogException {
				// Requires an open transaction. The finally block closes the tracker entry and
				// clears txId even when the permission check or the rollback throws, so the
				// connection always returns to the no-transaction state.
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to commit"));
				}

				try {
					assertWritePerms(getName());

					txTracker.rollback(txId);
				} catch (UnknownTransactionException e) {
					throw new StardogException(e);
				}
				finally {
					txTracker.closeTransaction(txId);
					txId = null;
				}
			}

			@Override
			public void commit() throws StardogException {
				// The same pattern as rollback, with the same finally block, so a failed commit
				// also ends the transaction on this connection.
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to commit"));
				}

				try {
          // make sure we check perms before attempting to commit
          assertWritePerms(getName());

          txTracker.commit(txId);
				} 
        catch (UnknownTransactionException e) {
					throw new StardogException(e);
				}
				finally {
					txTracker.closeTransaction(txId);
					txId = null;
				}
			}

			@Override
			public void begin() throws StardogException {
				// Only one transaction at a time; begin while one is open is refused.
				if (txId != null) {
					throw new StardogException("Nested transactions are not supported");
				}

				assertWritePerms(getName());

				// The database is looked up by name, so begin fails once the database is no longer
				// loaded.
				Database db = getDatabase(getName());

				// The tracker links the underlying connection to the database's transaction
				// manager and returns the new id.
				txId = txTracker.begin(db.getTxMgr(), super.getConnection());
			}

			@Override
			public void remove(StatementSource<? extends Exception> data) throws StardogException {
				// Requires an open transaction and WRITE; clearContext, clearAll and add below
				// follow the same pattern.
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to remove"));
				}

				assertWritePerms(getName());
				
				super.remove(data);
			}

			@Override
			public void clearContext(Resource context) throws StardogException {
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to clear context"));
				}

				assertWritePerms(getName());
				
				super.clearContext(context);
			}

			@Override
			public void clearAll() throws StardogException {
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to clear all"));
				}

				assertWritePerms(getName());

				super.clearAll();
			}

			@Override
			public void add(StatementSource<? extends Exception> data) throws StardogException {
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to add"));
				}

				assertWritePerms(getName());
				
				super.add(data);
			}

			@Override
			public void reindex(StatementSource<? extends Exception> data) throws StardogException {
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to reindex"));
				}

				// No permission check for reindex()
				super.reindex(data);
			}

			@Override
			public void performReasoning() throws StardogException {
				// Needs an open transaction but no permission check.
				if (txId == null) {
					throw new StardogException(new UnknownTransactionException("No current transaction on connection to perform reasoning"));
				}

				super.performReasoning();
			}
		}

	/**
	 * The connection type returned by getConnection. Its transaction id can be passed back to
	 * getConnection as tid to resume the transaction.
	 */
	public interface KernelDatabaseConnection extends DatabaseConnection {

		UUID getTxId();
	}

	/**
	 * Wraps a kernel connection and posts an event after each successful write, transaction call
	 * or query. Failures post an event only for security exceptions. The constructor posts
	 * ConnectionOpen when start and end events are enabled.
	 */
	private class AuditingDatabaseConnection extends DelegatingDatabaseConnection implements KernelDatabaseConnection {

		protected AuditingDatabaseConnection(final KernelDatabaseConnection connection) {
			super(connection);

			if (StardogConfiguration.get().LOGGING_CONNECTION_START_END_EVENTS_ENABLED) {
				postEvent(KernelEventType.ConnectionOpen);
			}
		}

		/**
		 * Narrows the delegate's type so getTxId is reachable.
		 */
		@Override protected KernelDatabaseConnection getConnection() {
			return (KernelDatabaseConnection) super.getConnection();
		}

		@Override
		public IndexQuery createQuery(final String query, final String base) throws StardogException {
			// Queries are wrapped so that executing them posts Query events.
			final IndexQuery q = super.createQuery(query, base);

			return new AuditingIndexQuery(q);
		}

		@Override
		public void add(final StatementSource<? extends Exception> data) throws StardogException {
			try {
				super.add(data);

				// getTxId is non-null here, because the inner add throws when no transaction is
				// open.
				postEvent(KernelEventType.DataAdd, getConnection().getTxId().toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					// The id may be null when the failure came from having no transaction, hence
					// toStringOrNull.
					postEvent(KernelEventType.DataAdd, toStringOrNull(getConnection().getTxId()), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void remove(final StatementSource<? extends Exception> data) throws StardogException {
			try {
				super.remove(data);

				postEvent(KernelEventType.DataRemove, getConnection().getTxId().toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.DataRemove, toStringOrNull(getConnection().getTxId()), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void begin() throws StardogException {
			try {
				super.begin();

				// After a successful begin the inner connection holds the new id.
				postEvent(KernelEventType.TxBegin, getConnection().getTxId().toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					// A failed begin has no id, so the event value is null.
					postEvent(KernelEventType.TxBegin, null, KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void clearAll() throws StardogException {
			try {
				super.clearAll();

				postEvent(KernelEventType.DataRemoveAll, getConnection().getTxId().toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.DataRemoveAll, toStringOrNull(getConnection().getTxId()), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void clearContext(final Resource context) throws StardogException {
			try {
				super.clearContext(context);

				postEvent(KernelEventType.DataRemoveContext, getConnection().getTxId().toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.DataRemoveContext, toStringOrNull(getConnection().getTxId()), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void close() throws StardogException {
			// The address and user are read before super.close, because the inner close logs the
			// subject out.
			final String ip = (String)SecurityUtils.getSubject().getSession().getAttribute(SESSION_IP);
			final String user = SecurityUtil.getAuthenticatedUsername();

			try {
				super.close();
			}
			finally {
				if (StardogConfiguration.get().LOGGING_CONNECTION_START_END_EVENTS_ENABLED) {
					postEvent(KernelEventType.ConnectionClose, user, ip);
				}
			}
		}

		@Override
		public void commit() throws StardogException {
			// The id is captured first, because the inner commit sets txId to null in its finally
			// block.
			final UUID txId = getConnection().getTxId();

			try {
				super.commit();

				postEvent(KernelEventType.TxCommit, txId.toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.TxCommit, toStringOrNull(txId), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public void rollback() throws StardogException {
			// Captured before rollback for the same reason as in commit.
			final UUID txId = getConnection().getTxId();

			try {
				super.rollback();

				postEvent(KernelEventType.TxRollback, txId.toString());
			}
			catch (StardogException e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.TxRollback, toStringOrNull(txId), KernelEvent.Flags.Failure);
				}

				throw e;
			}
		}

		@Override
		public UUID getTxId() {
			return getConnection().getTxId();
		}
	}

	/**
	 * Posts a Query event whose value is the query text, after an execute call returns
	 * successfully. A failing execute posts nothing.
	 */
	private class AuditingIndexQuery extends DelegatingIndexQuery implements IndexQuery {
		private AuditingIndexQuery(IndexQuery query) {
			super(query); 
		}

		private void recordQuery() {
			postEvent(KernelEventType.Query, toString());
		}

		@Override
		public BooleanQueryResult executeAsk() throws StardogException {
			// The event is posted once the result object is returned, before the caller reads any
			// results.
			BooleanQueryResult res = super.executeAsk();
			recordQuery();
			return res;
		}

		@Override
		public GraphQueryResult executeGraph() throws StardogException {
			GraphQueryResult res = super.executeGraph();
			recordQuery();
			return res;
		}

		@Override
		public TupleQueryResult executeSelect() throws StardogException {
			TupleQueryResult res = super.executeSelect();
			recordQuery();
			return res;
		}

		@Override
		public String toString() {
			return getQuery().toString();
		}
	}

	/**
	 * Builder for persistent databases. The overrides only narrow return types for chaining, and
	 * the casts hold because the base setters return this.
	 */
	private class DiskDatabaseBuilderImpl extends DatabaseBuilderImpl implements DatabaseBuilder.DiskDatabaseBuilder {
		DiskDatabaseBuilderImpl(final String name) {
			super(name);

			set(IndexOptions.PERSIST, true);
		}

		@Override public DiskDatabaseBuilderImpl durableTransactions(boolean useDurableTx) {
			return (DiskDatabaseBuilderImpl) super.durableTransactions(useDurableTx);
		}

		@Override public DiskDatabaseBuilderImpl reporter(PrintStream stream) {
			return (DiskDatabaseBuilderImpl) super.reporter(stream);
		}

		@Override public DiskDatabaseBuilderImpl searchable(boolean searchable) {
			return (DiskDatabaseBuilderImpl) super.searchable(searchable);
		}

		@Override public <V> DiskDatabaseBuilderImpl set(ConfigProperty<V> field, V value) {
			return (DiskDatabaseBuilderImpl) super.set(field, value);
		}
	}

	/**
	 * Builder for memory databases. PERSIST stays unset unless persistent() is called, so such a
	 * database is dropped from the catalog at shutdown. sync() and async() set the SYNC option.
	 */
	private class MemDatabaseBuilderImpl extends DatabaseBuilderImpl implements DatabaseBuilder.MemDatabaseBuilder {
		MemDatabaseBuilderImpl(final String name) {
			super(name);

			set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory);
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder sync() {
			set(IndexOptions.SYNC, true);
			return this;
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder async() {
			set(IndexOptions.SYNC, false);
			return this;
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder persistent() {
			set(IndexOptions.PERSIST, true);
			return this;
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder durableTransactions(boolean useDurableTx) {
			return (DatabaseBuilder.MemDatabaseBuilder) super.durableTransactions(useDurableTx);
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder reporter(PrintStream stream) {
			return (DatabaseBuilder.MemDatabaseBuilder) super.reporter(stream);
		}

		@Override public DatabaseBuilder.MemDatabaseBuilder searchable(boolean searchable) {
			return (DatabaseBuilder.MemDatabaseBuilder) super.searchable(searchable);
		}

		@Override public <V> DatabaseBuilder.MemDatabaseBuilder set(ConfigProperty<V> field, V value) {
			return (DatabaseBuilder.MemDatabaseBuilder) super.set(field, value);
		}
	}

	/**
	 * Collects creation options in mOptions, starting with the name; create() then builds the
	 * index and registers the database.
	 */
	private abstract class DatabaseBuilderImpl implements DatabaseBuilder {
		protected final IndexBulkLoaderFactory mFactory;

		/**
		 * With no reporter set, printMessage prints nothing.
		 */
		private PrintStream reporter = null;

		protected final Metadata mOptions;

		DatabaseBuilderImpl(final String name) {
			mFactory = bulkLoaderFactory;

			mOptions = Metadata.create();
			mOptions.set(DatabaseOptions.NAME, name);
		}

		@Override public DatabaseBuilder reporter(final PrintStream stream) {
			this.reporter = stream;
			return this;
		}

		/**
		 * Looks the key up in MESSAGES and formats it with the arguments.
		 */
		private void printMessage(final String message, final Object... args) {
			if (reporter != null) {
				reporter.println(MESSAGES.get(message, args));
			}
		}

		/**
		 * CREATE is checked on the name stored in the options.
		 */
		private void checkCreatePermission() throws StardogException {
			SecurityUtil.checkPermission(ActionType.CREATE, ResourceType.DATABASE, mOptions.get(DatabaseOptions.NAME));
		}

		@SuppressWarnings("unchecked")
		@Override public final ConnectionConfiguration create(final File... inputRdfFiles)
			throws StardogException {
			// The constant-null mapper gives no context resource for any input file. The raw cast
			// fits it to Function<File, Resource>.
			return create((Function) Functions.constant(null), inputRdfFiles);
		}

		/**
		 * Example: memory() without persistent() gives memory = true and persist unset, so onDisk
		 * is false. No HOME is set, and the index options are stored in the catalog entry. disk()
		 * sets PERSIST, so onDisk is true.
		 */
		@Override public final ConnectionConfiguration create(final Function<File, Resource> mapper, final File... inputRdfFiles)
			throws StardogException {
			File home = null;
			final String name = IndexOptions.name(mOptions);
			final boolean memory = IndexOptions.isMemory(mOptions);
			final boolean onDisk = IndexOptions.isPersist(mOptions) || !memory;

			try {
				checkCreatePermission();

				checkNotExists(name);

				// Options are split into database options, index options, unrecognized ones and
				// invalid ones. The last two groups are only logged as warnings.
				PartitionedMetadata partitionedOpts = MetaProperties.partition(mOptions, MetaProperties.CREATABLE);

				final Metadata dbOpts = partitionedOpts.mDatabaseOptions;
				final Metadata indexOpts = partitionedOpts.mIndexOptions;

				if (!partitionedOpts.mUnrecognizedOptions.isEmpty()) { 
					LOG.warn("Following options were not unrecognized: {}", partitionedOpts.mUnrecognizedOptions);
				}

				if (!partitionedOpts.mInvalidOptions.isEmpty()) {
					LOG.warn("Following options cannot be set at creation time and/or contradict with other options: {}", partitionedOpts.mInvalidOptions);
				}

				// Defaults for every database property are overlaid with the caller's database
				// options.
				final Metadata options = MetaProperties.combine(MetaProperties.defaults(MetaProperties.databaseProperties()),
				                                                dbOpts);

				// Creation and modification times share one timestamp.
				DateTime ts = DateTime.now();

				options.set(DatabaseOptions.CREATION_TIME, ts);
				options.set(DatabaseOptions.MODIFICATION_TIME, ts);

				// Indexing named graphs selects the QUADS strategy; otherwise TRIPLES.
				final IndexStrategy strategy = options.is(IndexOptions.INDEX_NAMED_GRAPHS) ? IndexStrategy.QUADS : IndexStrategy.TRIPLES;

				indexOpts.set(IndexOptions.INDEX_STRATEGY, strategy);

				// home is set even for memory databases, so the catch below can remove the
				// directory if one was created.
				home = new File(Stardog.getHome(), name);

				if (onDisk) {
					indexOpts.set(IndexOptions.HOME, home);
				}

				indexOpts.set(IndexLimit.KEY, indexLimit);

				Map<String, Namespace> nsMap = Maps.newLinkedHashMap();
				// loadIndex fills nsMap with the namespaces in the built index, keyed by prefix.
				Index index = loadIndex(memory, indexOpts, nsMap, mapper, inputRdfFiles);

				options.set(DatabaseOptions.NAMESPACES, nsMap.values());

				// An in-memory entry that is not persistent stores its index options in the
				// catalog entry as well.
				if (!onDisk) {
					options.setAll(indexOpts);
				}

				// Drops any property that is neither an index option nor a database option, so
				// only those reach the catalog.
				Iterables.removeIf(options, Predicates.not(Predicates.or(MetaProperties.INDEX_OPTION, MetaProperties.DB_OPTION)));

				final IndexInfo info = IndexInfo.create(options);

				try {
					// The license limit is checked after the index is built, so exceeding it
					// discards the work through the catch below.
					checkDatabaseLimit();

					systemInfo.add(info);
				}
				catch (StardogException e) {
					// rethrown so the database files created above are cleaned up
					throw new StardogException(MESSAGES.get("create.error.failed", e.getMessage()));
				}

				// Attaching the built index to the catalog entry lets loadDatabase's
				// systemInfo.get find it.
				systemInfo.put(info, index);

				// true here makes loadDatabase post the CreateDatabase event.
				Database db = loadDatabase(name, true);

				registerDatabase(db);

				printMessage("create.msg.success", name);

				return ConnectionConfiguration.to(name);
			}
			catch (Exception e) {
				if (isSecurityFailure(e)) {
					postEvent(KernelEventType.CreateDatabase, name, KernelEvent.Flags.Failure);
				}

				// The database directory is removed on any failure. A failure to remove it is
				// thrown in place of the original exception.
				if (home != null && home.exists()) {
					try {
						FileUtil.deleteDir(home);
					}
					catch (IOException e1) {
						throw new StardogException(e1);
					}
				}

				Throwables.propagateIfInstanceOf(e, StardogException.class);
				// Checked non-Stardog exceptions are wrapped in a RuntimeException by propagate.
				throw Throwables.propagate(e);
			}
		}

		/**
		 * Picks a memory or disk bulk loader, seeds it with the default namespaces, loads each
		 * input file, builds the index and copies its namespaces out. Per-file load errors are
		 * only printed, so creation still succeeds.
		 */
		private Index loadIndex(final boolean isMem, final Metadata options,
								final Map<String, Namespace> namespaces,
								final Function<File, Resource> resolver,
								final File... inputRdfFiles)
			throws StardogException {
			// Bulk loader output is written to standard output, independent of the builder's
			// reporter.
			options.set(IndexOptions.BULK_LOADER_OUTPUT, System.out);

			Map<File, Throwable> errors;
			Index index;
			IndexBulkLoader loader;
			try {
				loader = isMem ? mFactory.createMemIndexBulkLoader(options) : mFactory.createDiskIndexBulkLoader(options);
			}
			catch (Exception e1) {
				throw new StardogException(MESSAGES.get("create.error.noloader"), e1);
			}

			if (inputRdfFiles.length > 0) {
				printMessage("create.msg.loading");
			}

			for (Namespace prefix : DatabaseOptions.NAMESPACES.getDefaultValue()) {
				loader.addNamespace(prefix.getPrefix(), prefix.getName());
			}

			long index_size;

			long start = System.currentTimeMillis();
			if (inputRdfFiles.length == 0) {
				errors = Collections.emptyMap();
			}
			else {
				// Returns a map from each file that failed to its error; files that loaded are
				// absent.
				errors = StardogIndexLoader.load(loader, resolver, Arrays.asList(inputRdfFiles));
			}

			long time;
			try {
				index = loader.build();
				index_size = Indexes.size(index);
				copyNamespaces(namespaces, loader.getNamespaces());
			}
			catch (IndexException e) {
				throw new StardogException(e);
			}
			finally {
				// Elapsed time is measured in finally, so it covers failed builds too.
				time = System.currentTimeMillis() - start;
			}
			// The rate is statements per millisecond. Example: 50000 statements in 2000 ms give
			// 25.0. A zero time gives 0 instead of the Infinity that float division would produce.
			float rate = time == 0 ? 0 : (float) index_size / time;
			if (inputRdfFiles.length > 0) {
				printMessage("create.msg.loaded", index_size, DurationFormat.MEDIUM.format(time), rate);

				if (!errors.isEmpty()) {
					printMessage("create.error.summary");
					for (Map.Entry<File, Throwable> e : errors.entrySet()) {
						printMessage("create.error.summary.file", e.getKey(), e.getValue());
					}
				}
			}

			return index;
		}

		/**
		 * Namespaces are keyed by prefix, so a later one with the same prefix replaces an earlier
		 * one. In the LinkedHashMap it keeps the position of the first insertion.
		 */
		private void copyNamespaces(Map<String, Namespace> resultMap, Iterable<Namespace> namespaces) {
			for (Namespace ns : namespaces) {
				resultMap.put(ns.getPrefix(), ns);
			}
		}

		/**
		 * These setters only record options in mOptions; their validity is judged later, when
		 * create partitions them.
		 */
		@Override public DatabaseBuilder searchable(boolean searchable) {
			mOptions.set(DatabaseOptions.SEARCHABLE, searchable);
			return this;
		}

		@Override public DatabaseBuilder durableTransactions(boolean useDurableTx) {
			mOptions.set(DatabaseOptions.TRANSACTIONS_DURABLE, useDurableTx);
			return this;
		}

		@Override public <V> DatabaseBuilder set(ConfigProperty<V> field, V value) {
			mOptions.set(field, value);
			return this;
		}
	}

	/**
	 * Decorates the user manager. Each call is delegated, then a success event is posted with the
	 * user as value, or, when StardogSecurityException is thrown, a Failure event before
	 * rethrowing.
	 */
	private class AuditingUserManager implements UserManager {

		private final UserManager delegate;

		private AuditingUserManager(final UserManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public void addUser(final String user, final boolean superUser) throws StardogSecurityException, ResourceExistsException, StardogAuthorizationException {
			try {
				delegate.addUser(user, superUser);

				postEvent(KernelEventType.AddUser, user);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.AddUser, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void changePassword(final String user, final char[] password) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				delegate.changePassword(user, password);

				postEvent(KernelEventType.ChangePassword, user);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.ChangePassword, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void deleteUser(final String user) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
			try {
				delegate.deleteUser(user);

				postEvent(KernelEventType.DeleteUser, user);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.DeleteUser, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getAllUsers() throws StardogSecurityException, StardogAuthorizationException {
			try {
				Collection<String> l = delegate.getAllUsers();

				postEvent(KernelEventType.ListUsers);

				return l;
			}
			catch (StardogSecurityException e) {
				// A null value with the Failure flag resolves to the varargs overload, so the
				// event has no user, address or value.
				postEvent(KernelEventType.ListUsers, null, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getUserRoles(String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				Collection<String> roles = delegate.getUserRoles(user);

				postEvent(KernelEventType.GetUserRoles, user);

				return roles;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetUserRoles, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public boolean isSuperUser(String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				final boolean b = delegate.isSuperUser(user);

				postEvent(KernelEventType.GetSuperStatus, user);

				return b;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetSuperStatus, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public boolean isUserEnabled(String user) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				final boolean b = delegate.isUserEnabled(user);

				postEvent(KernelEventType.GetEnabledStatus, user);

				return b;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetEnabledStatus, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void setUserEnabled(String user, boolean enable) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
			try {
				delegate.setUserEnabled(user, enable);

				postEvent(KernelEventType.SetEnabledStatus, user);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.SetEnabledStatus, user, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void setUserRoles(final String user, final Collection<String> roles) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				delegate.setUserRoles(user, roles);

				// The event value is the username followed by the assigned roles.
				postEvent(KernelEventType.SetUserRoles, Lists.newArrayList(Iterables.concat(Collections.singleton(user), roles)));
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.SetUserRoles, Lists.newArrayList(Iterables.concat(Collections.singleton(user), roles)), KernelEvent.Flags.Failure);

				throw e;
			}
		}
	}

	/**
	 * Decorates the role manager with the same post-and-rethrow pattern as AuditingUserManager.
	 */
	private class AuditingRoleManager implements RoleManager {

		private final RoleManager delegate;

		private AuditingRoleManager(final RoleManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public void addRole(final String role) throws StardogSecurityException, StardogAuthorizationException, ResourceExistsException {
			try {
				delegate.addRole(role);

				postEvent(KernelEventType.AddRole, role);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.AddRole, role, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		@Deprecated
		public void deleteRole(final String role) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
			try {
				delegate.deleteRole(role);

				postEvent(KernelEventType.DeleteRole, role);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.DeleteRole, role, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void deleteRole(final String role, final boolean force) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
			// Both deleteRole overloads post the same DeleteRole event, so the force flag does not
			// appear in it.
			try {
				delegate.deleteRole(role, force);

				postEvent(KernelEventType.DeleteRole, role);
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.DeleteRole, role, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getAllRoles() throws StardogSecurityException, StardogAuthorizationException {
			try {
				final Collection<String> roles = delegate.getAllRoles();

				postEvent(KernelEventType.ListRoles);

				return roles;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.ListRoles, null, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getUsersWithRole(final String role) throws StardogSecurityException, StardogAuthorizationException, ResourceNotFoundException {
			try {
				final Collection<String> affected = delegate.getUsersWithRole(role);

				postEvent(KernelEventType.GetUsersWithRole, role);

				return affected;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetUsersWithRole, role, KernelEvent.Flags.Failure);

				throw e;
			}
		}
	}

	/**
	 * Decorates the permission manager. Grant and revoke events carry [user or role, action name,
	 * resource type name, resource name].
	 */
	private class AuditingPermissionManager implements PermissionManager {

		private final PermissionManager delegate;

		private AuditingPermissionManager(final PermissionManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public void addRolePerm(final String role, final ActionType action, final ResourceType type, final String resourceName) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
			try {
				delegate.addRolePerm(role, action, type, resourceName);

				postEvent(KernelEventType.RolePermissionGrant, Lists.newArrayList(role, action.name(), type.name(), resourceName));
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.RolePermissionGrant, Lists.newArrayList(role, action.name(), type.name(), resourceName), KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void addUserPerm(final String username, final ActionType action, final ResourceType type, final String resourceName) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
			try {
				delegate.addUserPerm(username, action, type, resourceName);

				postEvent(KernelEventType.UserPermissionGrant, Lists.newArrayList(username, action.name(), type.name(), resourceName));
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.UserPermissionGrant, Lists.newArrayList(username, action.name(), type.name(), resourceName), KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void deleteRolePerm(final String role, final ActionType action, final ResourceType type, final String resourceName) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				delegate.deleteRolePerm(role, action, type, resourceName);

				postEvent(KernelEventType.RolePermissionRevoke, Lists.newArrayList(role, action.name(), type.name(), resourceName));
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.RolePermissionRevoke, Lists.newArrayList(role, action.name(), type.name(), resourceName), KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public void deleteUserPerm(final String username, final ActionType action, final ResourceType type, final String resourceName) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				delegate.deleteUserPerm(username, action, type, resourceName);

				postEvent(KernelEventType.UserPermissionRevoke, Lists.newArrayList(username, action.name(), type.name(), resourceName));
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.UserPermissionRevoke, Lists.newArrayList(username, action.name(), type.name(), resourceName), KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getEffectiveUserPerms(final String username) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				Collection<String> perms = delegate.getEffectiveUserPerms(username);

				postEvent(KernelEventType.GetEffectiveUserPermissions, username);

				return perms;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetEffectiveUserPermissions, username, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getRolePerms(final String role) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				Collection<String> perms = delegate.getRolePerms(role);

				postEvent(KernelEventType.GetRolePermissions, role);

				return perms;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetRolePermissions, role, KernelEvent.Flags.Failure);

				throw e;
			}
		}

		@Override
		public Collection<String> getUserPerms(final String username) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
			try {
				Collection<String> perms = delegate.getUserPerms(username);

				postEvent(KernelEventType.GetUserPermissions, username);

				return perms;
			}
			catch (StardogSecurityException e) {
				postEvent(KernelEventType.GetUserPermissions, username, KernelEvent.Flags.Failure);

				throw e;
			}
		}
	}

	/**
	 * Gives a database its current options by reading its catalog entry on each get. An empty
	 * Metadata is returned when the entry is missing or the lookup throws; the error is logged
	 * without the exception.
	 */
	private class OptionsSupplier implements Supplier<Metadata> {

		private final String databaseName;

		public OptionsSupplier(final String dbName){
			this.databaseName = dbName;

		}

		@Override
		public Metadata get() {
			Metadata md = Metadata.create();

			try {
				IndexInfo info = systemInfo.getInfo(databaseName);

				if(info != null){
					md =  info.getOptions();
				}
			}
			catch (Exception e) {
				LOG.error("There was an error while trying to retrieve the options for the database '{}'", databaseName);
			}

			return md;
		}
	}

    /**
     * Quartz creates this job from its class, hence the public static nested class. An optional
     * "message" is printed, then the process exits with the parsed "code". Example: "0" exits with
     * 0, while a missing or non-numeric code such as "abc" exits with 1.
     */
    @SuppressWarnings("UnusedDeclaration")
	public static final class ShutdownJob implements Job {

        @Override
        public void execute(final JobExecutionContext context) throws JobExecutionException {
	        if (context.getMergedJobDataMap().containsKey("message")) {
		        System.out.println(context.getMergedJobDataMap().getString("message"));
            }

            int exitStatus = 1;

            if (context.getMergedJobDataMap().containsKey("code")) {
                try {
                    exitStatus = Integer.parseInt(context.getMergedJobDataMap().getString("code"));
                }
                catch (NumberFormatException e) {
                    // not a number, exit with the default status
                }
            }

            // System.exit starts the JVM shutdown hook, which runs the kernel's shutdown.
            System.exit(exitStatus);
        }
    }


	/**
	 * Message bundle for keys such as "create.msg.success" and "delete.error.notexist". As a
	 * static field it is initialized with the class, before any method uses it.
	 */
	private static final FormattingResourceBundle MESSAGES =
		new FormattingResourceBundle("com.clarkparsia.stardog.cli.impl.CLI");
}
