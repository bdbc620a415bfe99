/*
 * A singleton BaseLog whose filter keeps authentication events and every connection event except
 * open and close. Its provider builds one only when "access.enabled" is true. It strips "access."
 * from each key before delegating to createLogWriter, with "access.log" as the default file name.
 * Otherwise it returns absent, and LogListener tries the next provider.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.base.Functions2;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.KernelEventType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

@Singleton
final class AccessLog extends BaseLog {

	@Inject
	private AccessLog(final LogWriter theWriter) {
		super(new AccessLogPredicate(), theWriter);
	}

	@Singleton
	static final class AccessLogProvider extends AbstractLogProvider {
		@Inject
		protected AccessLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriters,
		                            final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategies) {
			super(theWriters, theStrategies);
		}

		@Override
		public Optional<Log> createLog(EnhancedProperties theProps) throws StardogException {
			if (theProps.getPropertyAsBoolean("access.enabled", false)) {
				// Cuts seven characters from every key, so "access.type" becomes "type" and
				// "access.rotation.type" becomes "rotation.type", the form createLogWriter and
				// createRotatingLogWriter read.
				final LogWriter aWriter = createLogWriter(theProps.transformKeys(Functions2.Strings.substring("access.".length())),
				                                          "access.log");
				return Optional.<Log>of(new AccessLog(aWriter));
			}

			return Optional.absent();
		}
	}

	/**
	 * To be included in the access log, the event must be:
	 *
	 *  - an authentication event, or
	 *  - a connection event other than a connection open or close
	 */
	private static final class AccessLogPredicate implements Predicate<KernelEvent> {
		@Override
		public boolean apply(KernelEvent theObject) {
			// && binds tighter than ||, so this reads: Authentication, or (a connection event that
			// is neither ConnectionOpen nor ConnectionClose).
			return theObject.getType() == KernelEventType.Authentication
			       || KernelEventType.isConnectionEvent(theObject.getType())
			       && theObject.getType() != KernelEventType.ConnectionOpen
			       && theObject.getType() != KernelEventType.ConnectionClose;
		}
	}
}
