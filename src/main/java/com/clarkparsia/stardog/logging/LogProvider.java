/*
 * Returning absent declines the section, so the next provider is asked; throwing ends the search
 * for that section.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.google.common.base.Optional;

public interface LogProvider {

	Optional<Log> createLog(EnhancedProperties theProps) throws StardogException;
}
