package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.InliningMappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.io.IndexMetadata;
import com.clarkparsia.stardog.index.io.Reader;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Memory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * A Memory Index Reader that reads a persisted memory index of format version 1, the version {@link BAIndex} writes.
 */
@Singleton
final class MemoryIndexReader implements Reader {

	private final Provider<SelectivityStatistics.Factory> statisticsFactoryProvider;

	@Inject
	MemoryIndexReader(@Memory Provider<SelectivityStatistics.Factory> statFactoryProvider) {
		statisticsFactoryProvider = statFactoryProvider;
	}

	@Override
	public long version() {
		return 1L;
	}

	@Override
	public boolean canRead(long version) {
		return version == 1L;
	}

	@Override
	public Index read(File location, IndexLimit limit) throws IOException, IndexException {
		IndexMetadata imd = IndexMetadata.read(new File(location, "index.metadata"));

		if (!imd.isMemory())
			throw new IndexException("Memory index reader is unable to read a disk index");

		if (!canRead(imd.getIndexFormatVersion()))
			throw new IndexException("This reader cannot read a memory index with version " + imd.getIndexFormatVersion() + ".  Use the migrate tool to move the index to the latest format");

		Metadata options = imd.getOptions();
		// The files are read from the directory actually opened, so the options stay right if the
		// index was moved.
		if (!location.equals(IndexOptions.home(options)))
			options.set(IndexOptions.HOME, location);

		// The caller's limit always overrides any limit stored in the metadata.
		options.set(IndexLimit.KEY, limit);

		// The same files the loader and the index persist to: an index file per order and "dict".
		DiskDirectory dir = new DiskDirectory(IndexUtils.getDataDir(location), new ChannelFile.Factory());

		BAData data = new BAData.Builder(dir, options).build();

		MappingDictionary mappings = new MemoryMappingDictionary(dir.getFile("dict", IOFile.Mode.READ_WRITE));
		if (options.is(IndexOptions.CANONICAL_LITERALS)) {
			mappings = new InliningMappingDictionary(mappings);
		}

		return new BAIndex(options, statisticsFactoryProvider.get(), data, mappings);
	}
}
