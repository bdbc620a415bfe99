/*
 * Guice wiring for the in-memory index: configure registers its reader and statistics factory
 * under the Memory qualifier, while getLoaderClass names the bulk loader class for callers to pick
 * up separately.
 */
package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.io.Reader;
import com.clarkparsia.stardog.index.statistics.MemCharacteristicSetStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class MemoryIndexModule extends AbstractModule implements StardogModule {	
	@Override
	protected void configure() {
		// Multibinder adds to a set, so other modules can contribute more Memory readers alongside
		// this one.
		Multibinder.newSetBinder(binder(), Reader.class, Memory.class).addBinding().to(MemoryIndexReader.class);
		bind(SelectivityStatistics.Factory.class).annotatedWith(Memory.class).to(MemCharacteristicSetStatistics.Factory.class);
	}

	public static Class<? extends IndexBulkLoader> getLoaderClass() {
		return BAIndexLoader.class;
	}
}
