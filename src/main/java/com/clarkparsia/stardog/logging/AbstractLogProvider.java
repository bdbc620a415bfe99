/*
 * Base for providers that turn a section of properties into a LogWriter. The constructor indexes
 * the injected writer factories and rotation-strategy factories by their keys. createLogWriter
 * picks the writer factory named by "type" and fills in a default "file". It then optionally wraps
 * the writer in a RotatingFileLogWriter driven by the "rotation." properties. If wrapping throws,
 * the plain writer is closed before the exception leaves.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.base.Functions2;
import com.clarkparsia.common.base.Predicates2;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closeables;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLogProvider implements LogProvider {

	private Map<String, LogWriterFactory> mWriterFactories;
	private Map<String, FileRotationStrategyFactory> mStrategyFactories;

	protected AbstractLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriters,
	                              final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategies) {
		// ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so two
		// factories sharing a key make construction fail. An absent parameter gives an empty map,
		// and every later lookup then fails with "No log writer factory found".
		final ImmutableMap.Builder<String, LogWriterFactory> aWriters = ImmutableMap.builder();

		for (LogWriterFactory aFactory : theWriters.or(Collections.<LogWriterFactory>emptySet())) {
			aWriters.put(aFactory.getKey(), aFactory);
		}

		mWriterFactories = aWriters.build();

		final ImmutableMap.Builder<String, FileRotationStrategyFactory> aStrategies = ImmutableMap.builder();

		for (FileRotationStrategyFactory aFactory : theStrategies.or(Collections.<FileRotationStrategyFactory>emptySet())) {
			aStrategies.put(aFactory.getKey(), aFactory);
		}

		mStrategyFactories = aStrategies.build();
	}

	protected LogWriter createLogWriter(EnhancedProperties theProps, String theDefaultFileName) throws StardogException {
		String aType = theProps.getProperty("type");

		if (aType == null) {
			throw new StardogException("No log writer type defined");
		}

		final LogWriterFactory aFactory = mWriterFactories.get(aType);

		if (aFactory == null) {
			throw new StardogException("No log writer factory found for type: " + aType);
		}

		// The default is written into theProps itself, so the factory and the rotation step below
		// both see it.
		if (!theProps.containsKey("file")) {
			theProps.setProperty("file", theDefaultFileName);
		}

		final LogWriter aWriter = aFactory.create(theProps);

		// The flag lets the finally block close the writer only when rotation setup threw; a
		// writer that is returned stays open and belongs to the caller.
		boolean aSuccess = false;
		try {
			final LogWriter aResult = createRotatingLogWriter(aWriter, theProps);
			aSuccess = true;
			return aResult;
		}
		finally {
			if (!aSuccess) {
				Closeables.closeQuietly(aWriter);
			}
		}
	}

	private LogWriter createRotatingLogWriter(LogWriter theWriter, EnhancedProperties theProps) throws StardogException {
		// Keeps only the keys under "rotation." and strips that prefix, so "rotation.type" becomes
		// "type" and is read back just below.
		final EnhancedProperties aProps = theProps.select(Predicates2.Strings.withPrefix("rotation."))
		                                          .transformKeys(Functions2.Strings.substring("rotation.".length()));

		final String aType = aProps.getProperty("type");

		// An empty rotation section means no rotation; rotation keys given without a type are
		// rejected rather than ignored.
		if (aType == null) {
			if (aProps.size() > 0) {
				throw new StardogException("Rotation configuration does not have a type but contains other config parameters: " + aProps.keySet());
			}

			// if no rotation section was specified, then do not add rotation support
			return theWriter;
		}

		final FileRotationStrategyFactory aStrategyFactory = mStrategyFactories.get(aType);

		if (aStrategyFactory == null) {
			throw new StardogException("Rotation configuration uses unknown type: " + aType);
		}

		FileRotationStrategy aStrategy = aStrategyFactory.create(aProps);

		// Checked after the strategy is built, so an unknown type or bad strategy settings are
		// reported before a writer that is not file-based is.
		if (!(theWriter instanceof FileLogWriter)) {
			throw new StardogException("Rotation configuration cannot be used is the underlying log writer is not file-based");
		}

		return new RotatingFileLogWriter((FileLogWriter) theWriter, aStrategy);
	}
}
