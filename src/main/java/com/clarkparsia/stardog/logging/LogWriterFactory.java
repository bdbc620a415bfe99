package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;

/**
 * <p>Represents a service for creating a {@link LogWriter} instance from a set of configuration-style {@link EnhancedProperties}.</p>
 */
public interface LogWriterFactory {

	/**
	 * Matched against a log section's "type" value. Duplicate keys make provider construction
	 * fail.
	 */
	String getKey();

	/**
	 * Create a new {@link LogWriter}
	 * @param theProps the properties from which to create the writer
	 * @return the newly created log writer
	 * @throws com.clarkparsia.stardog.StardogException if there is an error creating the writer
	 */
	LogWriter create(EnhancedProperties theProps) throws StardogException;
}
