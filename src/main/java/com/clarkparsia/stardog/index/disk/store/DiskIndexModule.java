/*
 * Guice module that wires the disk index implementation. It binds the disk-qualified selectivity
 * statistics factory and index reader, registers DiskOptions as a metadata property provider, and
 * binds the file, tree page and key factories that the on-disk B+ trees use. getLoaderClass names
 * the bulk loader type for callers outside the injector.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.disk.Keys;
import com.clarkparsia.stardog.index.disk.TreePage;
import com.clarkparsia.stardog.index.disk.btree.ArrayKeys;
import com.clarkparsia.stardog.index.disk.btree.ArrayTreePage;
import com.clarkparsia.stardog.index.io.Reader;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class DiskIndexModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {

		bind(SelectivityStatistics.Factory.class).annotatedWith(Disk.class).to(DiskCharacteristicSetsStatistics.Factory.class);
		// Set bindings let other modules add their own @Disk readers and metadata property
		// providers alongside these entries.
		Multibinder.newSetBinder(binder(), Reader.class, Disk.class).addBinding().to(DefaultDiskIndexReader.class);
		Multibinder.newSetBinder(binder(), MetaPropertyProvider.class).addBinding().to(DiskOptions.class);
		
		bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);
		bind(TreePage.Factory.class).to(ArrayTreePage.Factory.class);
		bind(Keys.Factory.class).to(ArrayKeys.Factory.class);

	}

	public static Class<? extends IndexBulkLoader> getLoaderClass() {
		// This is the single-buffer concurrent loader, not the multi-buffer variant.
		return ConcurrentDiskIndexLoader.class;
	}
}
