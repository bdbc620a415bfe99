/*
 * Collects the Guice modules to install: the default module plus every StardogModule that the
 * service loader finds.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.spi.StardogServiceLoader;
import com.google.common.collect.Sets;

import java.util.Collection;

public final class StardogModules {
	private StardogModules() {
	}
	
	public static Iterable<StardogModule> all() {
		// A hash set, so modules equal under equals() are kept once and the iteration order is not
		// fixed.
		Collection<StardogModule> mods = Sets.newHashSet();
		
		mods.add(new DefaultStardogModule());
		
		for (StardogModule m : StardogServiceLoader.instance().instancesOf(StardogModule.class)) {
			mods.add(m);
		}
		
		return mods;
	}
}
