package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.SystemUtil;
import com.clarkparsia.common.util.EnhancedProperties;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Stardog configuration</p>
 *
 */
@Singleton
public final class StardogConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(StardogConfiguration.class);

	/**
	 * Parsing strictness. Stardog can ignore datatypes and other data that aren't strictly valid.
	 */
	public boolean STRICT_PARSING = true;

	/**
	 * Operate in query all contexts mode.
	 */
	public boolean QUERY_ALL_CONTEXTS = false;

	/**
	 * Check literals for validity on insert
	 */
	public final boolean CHECK_LITERALS_ON_INSERT;

	/**
	 * Whether load progress is monitored
	 */
	public boolean LOAD_PROGRESS_MONITOR = false;

	/**
	 * Number of parsers to use during loading
	 */
	public int LOAD_PARSER_COUNT = 3;

	/**
	 * Number of processors to use during loading
	 */
	public int LOAD_PROCESSOR_COUNT = 4;

	/**
	 * Database connection timeout in milliseconds
	 */
	public final long DATABASE_CONNECTION_AUTO_TIMEOUT_MS;

	/**
	 * Maximum number of connections per route in the HTTP client
	 */
	public final int HTTP_MAX_CONNECTIONS_PER_ROUTE;
	/**
	 * Maximum number of connections overall in the HTTP client
	 */
	public final int HTTP_MAX_CONNECTIONS;

	/**
	 * Maximum size of query string that can be sent with GET requests
	 */
	public final int HTTP_MAX_HTTP_GET_QUERY_LENGTH;

	/**
	 * Is Waldo installed
	 */
	public final boolean WALDO_INSTALLED = isClassPresent("com.clarkparsia.stardog.index.search.waldo.WaldoModule");

	/**
	 * Is Integrity Constraint Validation installed
	 */
	public final boolean ICV_INSTALLED = isClassPresent("com.clarkparsia.stardog.icv.ICVModule");

	/**
	 * Are there any reasoning modules available?
	 */
	public final boolean REASONING_INSTALLED = isClassPresent("com.clarkparsia.stardog.reasoning.blackout.BlackoutModule");

	/**
	 * Security disabled. Effective only when security module is present.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public boolean SECURITY_DISABLED = SystemUtil.getPropertyAsBoolean("disableSecurity", false);

	/**
	 * The ratio of JVM memory allocated to index caching.
	 */
	public final float INDEX_CACHE_RATIO;

	/**
	 * true if index caching is enabled.
	 */
	public final boolean INDEX_CACHING_ENABLED;

	/**
	 * The size of the index cache pool.
	 */
	public final long INDEX_CACHE_SIZE;

	/**
	 * If the system property search.connection.blocking is set, use a blocking connection (rather than the default
	 * non-blocking) to index all newly added triples to full text search.
	 */
	public final boolean SEARCH_CONNECTIONS_BLOCKING = SystemUtil.getPropertyAsBoolean("search.connection.blocking",
	                                                                                    false);

	/**
	 * Initializing this field triggers Stardog's static initialization if it has not run yet. The
	 * injected constructor then reads stardog.properties from the home directory.
	 */
	private static final StardogConfiguration instance = Stardog.getInjected(StardogConfiguration.class);

	/**
	 * the configuration properties
	 */
	private final EnhancedProperties properties;

	/**
	 * Context logging enabled at the connection level: OPEN and CLOSE connection events.
	 */
	public final boolean LOGGING_CONNECTION_EVENT_ENABLED;

	/**
	 * Logging of connection start and end events; only enabled when connection event logging is enabled.
	 */
	public final boolean LOGGING_CONNECTION_START_END_EVENTS_ENABLED;


	/**
	 * Specify whether file flush is async or sync.
	 */
	public final boolean ASYNC_FILE_FLUSH;

	/**
	 * Create a new Stardog configuration
	 * 
	 * @param theHome root of the Stardog home directory
	 */
	@Inject
	private StardogConfiguration(@Named("stardog.home") final File theHome) {
		// A missing file yields empty properties, so every setting takes its default.
		this(loadProperties(new File(theHome, "stardog.properties")));
	}

	private static EnhancedProperties loadProperties(final File theFile) {
		EnhancedProperties props = new EnhancedProperties();

		FileInputStream aIS = null;
		try {
			// A missing file is not an error. Read errors are logged rather than thrown.
			if (theFile.exists()) {
				aIS = new FileInputStream(theFile);
				props.load(aIS);
			}
		}
		catch (IOException e) {
			LOG.warn("Could not read Stardog configuration", e);
		}
		finally {
			// closeQuietly accepts the null stream left when the file does not exist.
			Closeables.closeQuietly(aIS);
		}

		return props;
	}

	/**
	 * Create a new configuration
	 * 
	 * @param theProperties properties
	 */
	public StardogConfiguration(final EnhancedProperties theProperties) {
		properties = theProperties;

		// Precedence is the stardog.properties key, then the system property, then the default.
		// The default of one hour is 3,600,000 ms.
		DATABASE_CONNECTION_AUTO_TIMEOUT_MS = properties.getPropertyAsLong(
			"database.connection.timeout.ms",
			SystemUtil.getPropertyAsLong("databaseConnectionTimeoutInMs", TimeUnit.HOURS.toMillis(1)));

		INDEX_CACHING_ENABLED = properties.getPropertyAsBoolean("cache.enabled",
																SystemUtil.getPropertyAsBoolean("cache.enabled", true));

		// The 0.50 default is kept if the configured value cannot be parsed as a float.
		float aCacheRatio = 0.50f;
		try {
			aCacheRatio = properties.getPropertyAsFloat("cache.ratio",
														SystemUtil.getPropertyAsFloat("cache.ratio", 0.50f));
		}
		catch (NumberFormatException e) {
			// consume this.  just use the default.
			System.err.println(String.format("There was an error parsing the value of 'cache.ratio' the number format '%s' is not a valid float.  The default value of %f will be used.", properties.getProperty("cache.ratio"), aCacheRatio));
		}

		// When caching is disabled, both the ratio and the size are forced to zero, whatever
		// cache.ratio says.
		INDEX_CACHE_RATIO = (INDEX_CACHING_ENABLED ? aCacheRatio : 0.0f);

		if (INDEX_CACHING_ENABLED) {
			// For example, Memory.max() of 4,294,967,296 bytes and a ratio of 0.5 give
			// 2,147,483,648. The cast truncates any fraction.
			INDEX_CACHE_SIZE = (long) (Memory.max() * INDEX_CACHE_RATIO);
		}
		else {
			INDEX_CACHE_SIZE = 0L;
		}

		// This is read only from the properties file. There is no system-property fallback.
		CHECK_LITERALS_ON_INSERT = properties.getPropertyAsBoolean("strict.literals", true);

		// This field is non-final and is read by Stardog.createParser, so changing it affects
		// parsers created afterwards.
		STRICT_PARSING = properties.getPropertyAsBoolean("strict.parsing",
		                                                 SystemUtil.getPropertyAsBoolean("strictParsing", true));

		// The file key and the system property use different names: http.max.connections.per.route
		// and max.http.connections.per.route.
		HTTP_MAX_CONNECTIONS_PER_ROUTE = properties.getPropertyAsInt("http.max.connections.per.route",
		                                                             SystemUtil.getPropertyAsInt("max.http.connections.per.route",
		                                                                                         200));

		HTTP_MAX_CONNECTIONS = properties.getPropertyAsInt("http.max.connections",
		                                                   SystemUtil.getPropertyAsInt("max.http.connections", 200));

		// Queries longer than this are sent with HTTP POST rather than GET.
		HTTP_MAX_HTTP_GET_QUERY_LENGTH = properties.getPropertyAsInt("http.max.get.query.length",
				SystemUtil.getPropertyAsInt("max.http.get.query.length", 2000));

		// This overrides the field initializer of false, so the effective default is true.
		LOAD_PROGRESS_MONITOR = properties.getPropertyAsBoolean("load.progress.monitor",
		                                                        SystemUtil.getPropertyAsBoolean("loadProgressMonitor",
		                                                                                        true));
		// The field initializers of 3 and 4 run before this constructor body and serve as the
		// defaults.
		LOAD_PARSER_COUNT = properties.getPropertyAsInt("load.parser.count", LOAD_PARSER_COUNT);
		LOAD_PROCESSOR_COUNT = properties.getPropertyAsInt("load.processor.count", LOAD_PROCESSOR_COUNT);

		QUERY_ALL_CONTEXTS = properties.getPropertyAsBoolean("query.all.graphs", false);

		LOGGING_CONNECTION_EVENT_ENABLED =
				properties.getPropertyAsBoolean(
						"logging.connection.events.enabled",
						true
				);
		// Start and end events are logged only when both flags are true.
		LOGGING_CONNECTION_START_END_EVENTS_ENABLED =
				LOGGING_CONNECTION_EVENT_ENABLED &&
				properties.getPropertyAsBoolean(
						"logging.connection.startend.events.enabled",
						true
				);

		ASYNC_FILE_FLUSH = properties.getPropertyAsBoolean("file.flush.async", true);

		// The guard avoids evaluating the debug arguments when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Caching '{}' with JVM memory ratio {}", INDEX_CACHING_ENABLED, INDEX_CACHE_RATIO);
			LOG.debug("Query all contexts mode is {}.", QUERY_ALL_CONTEXTS ? "enabled" : "disabled");
			LOG.debug("Strict parsing is {}.", STRICT_PARSING ? "enabled" : "disabled");
			LOG.debug("Check literals on insert is {}.", CHECK_LITERALS_ON_INSERT ? "enabled" : "disabled");
			LOG.debug("HTTP Configuration of {} max connections per route with a global max of {}", HTTP_MAX_CONNECTIONS_PER_ROUTE, HTTP_MAX_CONNECTIONS);
			LOG.debug("Threshold for sending queries with HTTP POST rather than GET is {}", HTTP_MAX_HTTP_GET_QUERY_LENGTH);
			LOG.debug("Waldo search support is {} installed.", WALDO_INSTALLED ? "" : " not");
			LOG.debug("ICV supported is{} installed.", ICV_INSTALLED ? "" : " not");
			LOG.debug("Async persist is {}.", ASYNC_FILE_FLUSH ? "enabled" : "disabled");
		}
	}

	/**
	 * Return the configuration singleton
	 * 
	 * @return the configuration singleton
	 */
	public static StardogConfiguration get() {
		return instance;
	}

	/**
	 * Return the specified property
	 * 
	 * @param theName
	 * @return the property
	 */
	public String getProperty(final String theName) {
		return properties.getProperty(theName);
	}

	/**
	 * Return the specified property or the default value if not found
	 * 
	 * @param theName
	 * @param theDefault
	 * @return the property
	 */
	public String getProperty(final String theName, final String theDefault) {
		return properties.getProperty(theName, theDefault);
	}

	public boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
		return properties.getPropertyAsBoolean(theName, theDefault);
	}

	public EnhancedProperties asProperties() {
		return properties.copy();
	}

	/**
	 * Presence on the classpath decides each *_INSTALLED flag. Class.forName also initializes the
	 * class when it is found.
	 */
	private boolean isClassPresent(final String theClass) {
		try {
			Class.forName(theClass);
			return true;
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
	}
}
