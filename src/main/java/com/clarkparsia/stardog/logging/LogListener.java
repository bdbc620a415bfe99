/*
 * Fans each kernel event out to every configured log. The injected constructor splits the
 * "logging." configuration into sections and asks the providers to build a log for each one. It
 * refuses to start if the license does not allow logging and any log was built. The second
 * constructor keeps the logs and, if there are any, registers a shutdown hook that closes them. An
 * IOException from one log in event() is logged without stopping delivery to the others.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.base.Functions2;
import com.clarkparsia.common.base.Predicates2;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.KernelEventListener;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LogListener implements KernelEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogListener.class);

	private static final InfoProperty<Boolean> LOGGING_ALLOWED = StardogLicense.property("logging.allowed", Boolean.class);

	private final Log[] mLoggers;

	@Inject
	LogListener(final StardogConfiguration theConf, 
				final OptionalConstructorParam<Set<LogProvider>> theProviders,
				final StardogLicense theLicense) throws StardogLicenseException {
		this(createLoggers(theConf.asProperties(), theProviders.or(Collections.<LogProvider>emptySet()), theLicense));
	}

	@VisibleForTesting
	LogListener(final Set<Log> theLoggers) {
		// Copied into an array, so later changes to the passed set do not reach the listener.
		mLoggers = Iterables.toArray(theLoggers, Log.class);
		
		if (isEnabled()) {
			// getLoggers gives an immutable copy, so the hook closes exactly the logs held at
			// construction.
			Runtime.getRuntime().addShutdownHook(new ShutdownThread(getLoggers()));
		}
	}

	private static Set<Log> createLoggers(EnhancedProperties theConf, Set<LogProvider> theProviders, final StardogLicense theLicense) throws StardogLicenseException {
		final Set<Log> loggers = createLoggersFromConfig(theConf, theProviders);

		// Only fails when at least one log was built; a license without logging is accepted if no
		// section produced a log.
		if (!theLicense.getData(LOGGING_ALLOWED) && loggers.size() > 0) {
			throw new StardogLicenseException("Logging is enabled in your Stardog configuration file but is not allowed by your license. Please disable logging in your configuration to start Stardog.");
		}

		return loggers;
	}

	@VisibleForTesting
	static Set<Log> createLoggersFromConfig(EnhancedProperties theConf, Set<LogProvider> theProviders) {
		Set<Log> loggers = Sets.newHashSet();

		// For example "logging.audit.enabled" and "logging.audit.type" end up in one partition
		// holding "audit.enabled" and "audit.type", while "logging.access.file" goes into a
		// separate partition.
		final Iterable<EnhancedProperties> logConfigs = theConf.select(Predicates2.Strings.withPrefix("logging"))
		                                                       .transformKeys(Functions2.Strings.substring("logging.".length()))
		                                                       .partitionByKeys(Functions2.Strings.substringUntil("."));

		for (EnhancedProperties logConfig: logConfigs) {
			if (logConfig.isEmpty()) {
				continue;
			}

			Optional<Log> logger = Optional.absent();

			String failureReason = "No suitable LogProvider was found";

			// the first provider that creates a log, or fails, decides the outcome for this section
			for (LogProvider aProvider : theProviders) {
				try {
					logger = aProvider.createLog(logConfig);

					// Absent means the provider declines, so the next one is tried; if all
					// decline, failureReason keeps "No suitable LogProvider was found".
					if (!logger.isPresent()) {
						continue;
					}

					loggers.add(logger.get());
					failureReason = null;
				}
				catch (StardogException e) {
					failureReason = e.getMessage();
				}

				break;
			}

			if (failureReason != null) {
				// Takes the first key of the section, cuts it at the first dot and trims trailing
				// dots, so "audit.enabled" gives "audit"; the section is non-empty because empty
				// ones were skipped above.
				String category = CharMatcher.is('.').trimTrailingFrom(Functions2.Strings.substringUntil(".").apply(logConfig.keySet().iterator().next().toString()));

				// sections named "connection" are skipped rather than reported, as is "create", which holds
				// "logging.create.failure.fatal", a setting of this listener rather than a log, and a log
				// that is not enabled, which every provider declines
				if (category.equals("connection") || category.equals("create") || !logConfig.getPropertyAsBoolean(category + ".enabled", false)) {
					continue;
				}

				String errorMsg = String.format("Could not create a logger for the %s configuration: %s", category, failureReason);

				// Read from the full configuration, not the section: when true, any reported
				// failure stops startup with a RuntimeException; otherwise it is only a warning.
				if (theConf.getPropertyAsBoolean("logging.create.failure.fatal", false)) {
					throw new RuntimeException(errorMsg);
				}
				else {
					LOGGER.warn(errorMsg);
				}
			}
		}

		return loggers;
	}

	@VisibleForTesting
	Set<Log> getLoggers() {
		return ImmutableSet.copyOf(mLoggers);
	}

	public boolean isEnabled() {
		return mLoggers.length > 0;
	}

	@Subscribe
	public void event(final KernelEvent theEvent) {
		// Only IOException is caught here; other exceptions from a log leave event() and skip the
		// remaining logs.
		for (final Log logger : mLoggers) {
			try {
				logger.log(theEvent);
			}
			catch (IOException e) {
				LOGGER.error(String.format("There was an error from the %s log when processing the event: %s", logger, theEvent), e);
			}
		}
	}

	/**
	 * Closes the logs when the JVM shuts down.
	 */
	private static final class ShutdownThread extends Thread {

		private final Collection<Log> mLoggers;

		private ShutdownThread(Collection<Log> theLoggers) {
			this.mLoggers = theLoggers;
		}

		@Override
		public void run() {
			// Each log is closed on its own, so one failure does not stop the rest from closing.
			for (final Log logger : mLoggers) {
				try {
					logger.close();
				}
				catch (IOException e) {
					LOGGER.error(logger + " failed to close", e);
				}
			}
		}
	}
}
