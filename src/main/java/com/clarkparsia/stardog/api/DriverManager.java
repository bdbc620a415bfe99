package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;

/**
 * <p>Holds the registered {@link Driver drivers} and picks the one for a server URL.</p>
 *
 */
public final class DriverManager {

	private final Set<Driver> mDrivers;

	@Inject
	public DriverManager(final Set<Driver> theDrivers) {
		mDrivers = ImmutableSet.copyOf(theDrivers);
	}

	/**
	 * @param theURL the URL of a server or database
	 * @return the first driver which accepts the URL
	 * @throws StardogException if no driver accepts the URL
	 */
	public Driver getDriver(final String theURL) throws StardogException {
		for (Driver aDriver : mDrivers) {
			if (aDriver.acceptsURL(theURL)) {
				return aDriver;
			}
		}

		throw new StardogException(String.format("No driver found for the URL '%s'", theURL));
	}
}
