package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.AbstractIndex;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.disk.BPlusForest;
import com.clarkparsia.stardog.index.io.IndexMetadata;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The disk index. Its data lives in a B+ tree forest in the index directory and its characteristic
 * sets statistics in a "statistics.N" subdirectory of it, where each rebuild of the statistics
 * writes to the next N.</p>
 */
public final class CharacteristicSetsIndex extends AbstractIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(CharacteristicSetsIndex.class);

	private static final String STATISTICS_DIR_NAME = "statistics.";

	/**
	 * The statistics directory found by {@link #initStatisticsDirectory()}.
	 */
	private DiskDirectory mStatisticsDirectory;

	/**
	 * Creates the index over freshly bulk loaded data and builds its statistics.
	 */
	CharacteristicSetsIndex(final String theName, final SelectivityStatistics.Factory theStatsFactory, final Metadata theOptions,
	                        final DiskIndexData theData, final MappingDictionary theDictionary) throws IndexException {
		// The data's forest lives in the index directory.
		super(theName, theStatsFactory, theData.getDirectory(), theOptions, theData, theDictionary);

		setStatistics(theStatsFactory.builder().build(this, Optional.of(theOptions.get(IndexOptions.BULK_LOADER_OUTPUT))));
	}

	/**
	 * Opens the existing index in the given directory and loads its statistics.
	 */
	CharacteristicSetsIndex(final Metadata theOptions, final SelectivityStatistics.Factory theStatsFactory, final DiskDirectory theDir,
	                        final MappingDictionary theDictionary) throws IOException, IndexException {
		super(IndexOptions.name(theOptions), theStatsFactory, theDir, theOptions,
		      new DiskIndexData.Builder(BPlusForest.createForest(theDir), theOptions).build(), theDictionary);

		// With no directory the loader finds the statistics directory through this index.
		setStatistics(theStatsFactory.loader().load(this, null));
	}

	@Override
	public DiskDirectory getLocation() {
		return (DiskDirectory) super.getLocation();
	}

	/**
	 * Finds the current statistics directory: the "statistics.N" subdirectory of the index directory
	 * with the greatest N, or "statistics.0" when there is none.
	 */
	void initStatisticsDirectory() throws IOException {
		final File aRoot = getLocation().getRootDir();

		int aLatest = -1;
		final File[] aDirs = aRoot.listFiles(new StatsDirFileFilter());
		if (aDirs != null) {
			for (File aDir : aDirs) {
				final String aName = aDir.getName();
				if (!aName.startsWith(STATISTICS_DIR_NAME)) {
					continue;
				}

				try {
					aLatest = Math.max(aLatest, Integer.parseInt(aName.substring(STATISTICS_DIR_NAME.length())));
				}
				catch (NumberFormatException e) {
					LOGGER.warn("Ignoring an invalid statistics directory: " + aName);
				}
			}
		}

		mStatisticsDirectory = new DiskDirectory(new File(aRoot, STATISTICS_DIR_NAME + Math.max(aLatest, 0)),
		                                         getLocation().getFileFactory());
	}

	DiskDirectory getStatisticsDirectory() {
		return mStatisticsDirectory;
	}

	@Override
	protected IndexMetadata getMetadata() {
		// format version 1, the one DefaultDiskIndexReader reports
		return new IndexMetadata(1, getOptions());
	}
}
