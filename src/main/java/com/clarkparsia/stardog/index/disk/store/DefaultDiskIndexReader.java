/*
 * Opens an existing disk index directory as a CharacteristicSetsIndex after checking that its
 * stored metadata describes a disk index of format version 0 or 1. It reads the metadata and
 * points the stored home at the directory actually opened. It then records the caller's limit in
 * the options and passes the data directory, the options and a mapping dictionary built from them
 * to the index.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.io.IndexMetadata;
import com.clarkparsia.stardog.index.io.Reader;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * A Disk Index Reader that reads a disk index of format version 0 or 1
 */
@Singleton
final class DefaultDiskIndexReader implements Reader {
	private final DiskFile.Factory diskFileFactory;

	/**
	 * A new statistics factory is asked of this provider on each read call.
	 */
	private final Provider<SelectivityStatistics.Factory> statisticsFactoryProvider;

	@Inject
	DefaultDiskIndexReader(DiskFile.Factory fac, @Disk Provider<SelectivityStatistics.Factory> statFactoryProvider) {
		diskFileFactory = fac;
		statisticsFactoryProvider = statFactoryProvider;
	}

	@Override
	public long version() {
		return 1L;
	}

	@Override
	public boolean canRead(long version) {
		return version == 0L || version == 1L;
	}

	@Override
	public Index read(File location, IndexLimit limit) throws IOException, IndexException {
		// Falls back to a freshly constructed IndexMetadata when no index.metadata file is
		// present, so the disk and version checks below run against its defaults.
		IndexMetadata imd = new IndexMetadata();
		File md = new File(location, "index.metadata");
		if (md.exists()) {
			imd = IndexMetadata.read(md);
		}

		if (!imd.isDisk())
			throw new IndexException("Disk index reader is unable to read a memory index");

		if (!canRead(imd.getIndexFormatVersion()))
			throw new IndexException("This reader cannot read a disk index with version " + imd.getIndexFormatVersion() + ".  Use the migrate tool to move the index to the latest format");

		File dataDir = IndexUtils.getDataDir(location);
		DiskDirectory dir = new DiskDirectory(dataDir, diskFileFactory);

		Metadata options = imd.getOptions();
		File currentHome = IndexOptions.home(options);
		// Rewrites the home recorded in the metadata whenever it differs from the location given
		// here, so the options always name the directory being opened.
		if (!currentHome.equals(location))
			options.set(IndexOptions.HOME, location);

		// The limit travels to the index inside the options under IndexLimit.KEY.
		options.set(IndexLimit.KEY, limit);

		return new CharacteristicSetsIndex(options,
		                                   statisticsFactoryProvider.get(),
		                                   dir,
		                                   DiskOptions.toMappingDictionary(dir, options));
	}
}
