/*
 * A BaseLog with an always-true filter, so every event handed to it is written. Its provider
 * creates one only when "audit.enabled" is true. It strips "audit." from each key, for example
 * "audit.type" to "type", and uses "audit.log" as the default file name. Otherwise it returns
 * absent.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.base.Functions2;
import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

final class AuditLog extends BaseLog {

	AuditLog(final LogWriter theWriter) {
		super(Predicates.alwaysTrue(), theWriter);
	}

	@Singleton
	static final class AuditLogProvider extends AbstractLogProvider {
		@Inject
		protected AuditLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriters,
		                           final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategies) {
			super(theWriters, theStrategies);
		}

		@Override
		public Optional<Log> createLog(EnhancedProperties theProps) throws StardogException {
			// Defaults to false, so a section without "audit.enabled" produces no log and lets the
			// next provider try.
			if (theProps.getPropertyAsBoolean("audit.enabled", false)) {
				final LogWriter aWriter = createLogWriter(theProps.transformKeys(Functions2.Strings.substring("audit.".length())),
				                                          "audit.log");
				return Optional.<Log>of(new AuditLog(aWriter));
			}

			return Optional.absent();
		}
	}
}
