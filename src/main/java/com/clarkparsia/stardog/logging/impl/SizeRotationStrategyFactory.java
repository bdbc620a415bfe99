/*
 * Builds a SizeRotationStrategy from the "limit" property and is registered under the key "size";
 * a missing or unusable limit becomes a StardogException.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.logging.FileRotationStrategyFactory;

public class SizeRotationStrategyFactory implements FileRotationStrategyFactory {

    public String getKey() {
        return "size";
    }

    public SizeRotationStrategy create(EnhancedProperties cfg) throws StardogException {
        final String limitStr = cfg.getProperty("limit");

        if (limitStr == null) {
            throw new StardogException("Missing size limit value");
        }

        try {
            return new SizeRotationStrategy(Long.parseLong(limitStr));
        }
        catch (Exception e) {
            throw new StardogException("Invalid size limit value: " + limitStr);
        }
    }
}
