package com.clarkparsia.stardog;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.api.DriverManager;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.util.CSVQueryResultWriter;
import com.clarkparsia.stardog.util.TSVQueryResultWriter;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.LogManager;
import java.util.regex.Pattern;

import net.fortytwo.sesametools.nquads.NQuadsParserFactory;
import net.fortytwo.sesametools.nquads.NQuadsWriterFactory;

import org.openrdf.model.BNode;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriterRegistry;
import org.openrdf.rio.Rio;
import org.openrdf.rio.turtle.TurtleParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Stardog configuration and utility class.</p>
 */
@Singleton
public final class Stardog {
	private static Logger logger = LoggerFactory.getLogger(Stardog.class);

	public static final String BASE_URI = "http://api.stardog.com";
	public static final String VERSION;
	public static final String RELEASE_DATE;

	/**
	 * The first character must be a letter, followed by letters, digits, underscores or hyphens.
	 * For example, "my-db_2" matches, while "2db" and "_db" do not.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");
	/**
	 * Reserved names are matched exactly and case-sensitively, so "System" passes this check.
	 */
	private static final ImmutableSet<String> RESERVED_NAMES = ImmutableSet.of("system", "docs", "admin");

	/**
	 * This injector has no modules. initialize() replaces it with one built from
	 * StardogModules.all(), so a lookup before that point finds no module bindings.
	 */
	private static Injector injector = Guice.createInjector();

	private static final boolean securityEnabled;

	/**
	 * The property name used to specify a file for recording information about the Stardog server start.
	 */
	public static final String SERVER_START_LOG_FILE_PROPERTY = "SERVER_START_LOG";

	/**
	 * The marker written in the log file specified by property {@link #SERVER_START_LOG_FILE_PROPERTY} when the
	 * Stardog server starts successfully.
	 */
	public static final String SERVER_START_LOG_MARKER = "+++++SUCCESS+++++";

	private static String home;

	private static final MetaProperties metaProperties;

	static {
		String version = "1.0.0";
		String releaseDate = "20100801";

		// A missing or unreadable version.properties keeps the built-in defaults. A missing key
		// falls back to its default.
		try {
			// A file named version.properties in the working directory is used in preference to
			// the classpath copy.
			final URL aURL = ResourceLocator.locateResource(Stardog.class, "version.properties");

			if (aURL != null) {
				final InputStream aInput = Resources.newInputStreamSupplier(aURL).getInput();
				try {
					final EnhancedProperties aProps = new EnhancedProperties(aInput);

					version = aProps.getProperty("project.version", "1.0.0");

					releaseDate = aProps.getProperty("project.release", releaseDate);
				}
				finally {
					aInput.close();
				}
			}
		}
		catch (IOException e) {
			// ignore
		}

		VERSION = "1.1";

		RELEASE_DATE = releaseDate;

		// Security is detected once, by whether its realm class is on the classpath.
		securityEnabled = isSecurityModulePresent();

		// An explicit java.util.logging config file wins. Otherwise the order is the home
		// directory file, then the classpath root, then the package-relative resource.
		if (System.getProperty("java.util.logging.config.file") == null) {
			try {
				InputStream aStream = null;

				// getHome() caches the home directory here. It is cleared again further below.
				final File aFile = new File(getHome() + "/logging.properties");

				if (aFile.exists()) {
					aStream = new FileInputStream(aFile);
				}
				else {
					aStream = Stardog.class.getResourceAsStream("/logging.properties");
					if (aStream == null) {
						aStream = Stardog.class.getResourceAsStream("logging.properties");
					}
				}

				if (aStream != null) {
					// This replaces the whole java.util.logging configuration, not just some
					// entries.
					try {
						LogManager.getLogManager().readConfiguration(aStream);
					}
					finally {
						aStream.close();
					}
				}
			}
			catch (IOException e) {
				// ignore
			}
		}

		// This must run before getInjected below, because it builds the injector that holds the
		// StardogModules bindings.
		initialize();

		// reset so the home directory is resolved again on next use
		home = null;

		metaProperties = getInjected(MetaProperties.class);
	}

	/**
	 * Utility class.  Not instantiable.
	 */
	private Stardog() {
	}

	@SuppressWarnings({"deprecation"})
	public static RDFParser createParser(final RDFFormat theFormat) {
		final StardogValueFactory aVF = StardogValueFactory.instance();

		// TODO: this is a hack, but we don't want to cache blank node values.  sigh.
		final boolean isTurtle = theFormat == RDFFormat.TURTLE || theFormat == RDFFormat.N3;

		RDFParser aParser = isTurtle ? new NoCacheTurtleParser(aVF) : Rio.createParser(theFormat, aVF);

		// Non-strict mode ignores datatypes, skips value verification and keeps parsing past
		// errors.
		if (!StardogConfiguration.get().STRICT_PARSING) {
			aParser.setDatatypeHandling(RDFParser.DatatypeHandling.IGNORE);
			aParser.setVerifyData(false);
			aParser.setStopAtFirstError(false);
		}

		// keep the parsed BNode labels so they are mapped to distinct values in Stardog
		aParser.setPreserveBNodeIDs(true);		
		
		return aParser;
	}

	/**
	 * Shut down the executor.
	 * 
	 * @throws StardogException
	 */
	static void shutdownExecutor() throws StardogException {
		StardogExecutor.shutdownAll();
	}
	
	/**
	 * Perform initialization and configuration.
	 */
	@SuppressWarnings("deprecation")
	private static void initialize() {
		// Registering N-Quads with the Sesame registries lets Rio.createParser in createParser
		// find it. This happens once per class load.
		RDFParserRegistry.getInstance().add(new NQuadsParserFactory());
		RDFWriterRegistry.getInstance().add(new NQuadsWriterFactory());

		// These register writers for the CSV and TSV tuple result formats.
		TupleQueryResultWriterRegistry.getInstance().add(
			new TupleQueryResultWriterFactory() {
				public TupleQueryResultFormat getTupleQueryResultFormat() {
					return TupleQueryResultFormat.CSV;
				}

				public TupleQueryResultWriter getWriter(final OutputStream theOS) {
					return new CSVQueryResultWriter(theOS);
				} } );
		TupleQueryResultWriterRegistry.getInstance().add(
			new TupleQueryResultWriterFactory() {
				public TupleQueryResultFormat getTupleQueryResultFormat() {
					return TupleQueryResultFormat.TSV;
				}

				public TupleQueryResultWriter getWriter(final OutputStream theOS) {
					return new TSVQueryResultWriter(theOS);
				} } );

		// Objects obtained from the earlier module-less injector are not shared with this one.
		injector = Guice.createInjector(StardogModules.all());
	}

	public static boolean isSecurityEnabled() {
		return securityEnabled;
	}

	/**
	 * Class.forName also initializes the class when it is found.
	 */
	private static boolean isSecurityModulePresent() {
		try {
			Class.forName("com.clarkparsia.stardog.security.index.IndexRealm");
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}

	static <T> T getInjected(final Class<T> theClass) {
		return injector.getInstance(theClass);
	}

	/**
	 * Return the location of the Stardog "home" directory.
	 *
	 * @return the Stardog home directory
	 */
	public static String getHome() {
		// Resolution order is the stardog.home system property, then the STARDOG_HOME environment
		// variable, then user.dir. The result is cached until home is reset to null.
		if (home == null) {
			home = System.getProperty("stardog.home") != null ? System.getProperty("stardog.home")
					: (System.getenv("STARDOG_HOME") != null ? System.getenv("STARDOG_HOME")
							: System.getProperty("user.dir"));
		}
		return home;
	}

	public static DriverManager getDriverManager() {
		return injector.getInstance(DriverManager.class);
	}

	public static MetaProperties getMetaProperties() {
		return metaProperties;
	}

	/**
	 * Return true if the specified database name is valid; otherwise, returns false.
	 *
	 * @param	theName		the database name
	 * @return	true if the database name is valid; false otherwise
	 */
	public static boolean isValidName(final String theName) {
		// A null name returns false here instead of throwing.
		try {
			assertValidName(theName);
			return true;
		}
		catch (StardogException theE) {
			return false;
		}
	}

	/**
	 * Throw an exception if the specified database name is not valid. Returns normally if the name is valid.
	 *
	 * @param	theName		the database name
	 * @throws	StardogException	if the database is not valid
	 */
	public static void assertValidName(final String theName) throws StardogException {
		// Checks run in order: null, reserved name, pattern. An empty string fails the pattern.
		if (theName == null) {
			throw new StardogException("No name specified for database");
		}
		else if (RESERVED_NAMES.contains(theName)) {
			throw new StardogException("Reserved name '" + theName + "' specified for database ");
		}
		else if (!NAME_PATTERN.matcher(theName).matches()) {
			throw new StardogException(
					"Invalid name '" + theName + "' specified for database. "
					+ "The database name must start with an alpha character or underscore (_) and followed by any "
					+ "alphanumeric character or underscore.");
		}
	}

	/**
	 * A TurtleParser that overrides the method that constructs blank nodes and instead just uses
	 * the value factory rather than trying to cache the value locally.
	 */
	private static class NoCacheTurtleParser extends TurtleParser {
		/**
		 * This is set only through setValueFactory. createBNode relies on it when BNode IDs are
		 * preserved.
		 */
		protected ValueFactory mFactory;

		public NoCacheTurtleParser(final ValueFactory theFactory) {
			super(theFactory);
		}

		@Override
		public void setValueFactory(final ValueFactory theFactory) {
			super.setValueFactory(theFactory);
			mFactory = theFactory;
		}

		@Override
		protected BNode createBNode(final String theNodeID) throws RDFParseException {
			// With preserved IDs, each label goes straight to the factory instead of the base
			// class handling.
			if (preserveBNodeIDs()) {
				return mFactory.createBNode(theNodeID);
			}
			else {
				return super.createBNode(theNodeID);
			}
		}
	}

	/**
	 * Utility class for locating resources.  The resources can be found either as files or as other resources
	 * on the classpath.
	 */
	private static class ResourceLocator {
		public static URL locateResource(final Class<?> theClass, final String theResource) {
			if (new File(theResource).exists()) {
				try {
					// A malformed URL returns null and does not fall back to the classpath.
					return new File(theResource).toURI().toURL();
				}
				catch (MalformedURLException e) {
					return null;
				}
			}

			if (theClass != null) {
				URL aResource = theClass.getResource(theResource);

				// The lookup tries theClass's package first, then the classpath root.
				if (aResource == null && !theResource.startsWith("/")) {
					aResource = theClass.getResource("/" + theResource);
				}

				return aResource;
			}

			return null;
		}
	}
}
