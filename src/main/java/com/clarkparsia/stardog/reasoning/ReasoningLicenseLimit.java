/*
 * Supplies the reasoning schema size limit, read once from the license property when it is
 * constructed; because it is a Guice singleton, the value stays fixed for the injector's lifetime.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.StardogLicense;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
final class ReasoningLicenseLimit implements ReasoningLimit {
	private static InfoProperty<Integer> LIMIT_PROPERTY = StardogLicense.property("reasoning.schema.size.limit", Integer.class);

	private final int schemaSizeLimit;

	@Inject
	ReasoningLicenseLimit(final StardogLicense theLicense) {
		schemaSizeLimit = theLicense.getData(LIMIT_PROPERTY).intValue();
	}

	@Override
	public int getSchemaSizeLimit() {
		return schemaSizeLimit;
	}
}
