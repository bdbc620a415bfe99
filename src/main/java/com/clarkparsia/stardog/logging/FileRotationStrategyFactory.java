/*
 * Builds a strategy from the rotation properties with "rotation." removed; getKey is matched
 * against their "type" value.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;

public interface FileRotationStrategyFactory {

	String getKey();

	FileRotationStrategy create(EnhancedProperties theProps) throws StardogException;
}
