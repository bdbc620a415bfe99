/*
 * Loads characteristic-set statistics built earlier, either from the given directory or from the
 * index's own statistics directory after it is set up again. It opens the same six page managers
 * as the builder but attaches only the characteristic-set and object trees from the first four. It
 * then reads the trie structure and global files. A missing structure file or an IOException gives
 * empty statistics, with any opened managers still attached so that closing the statistics
 * releases them.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.util.NaturalOrderComparator;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeFactory;
import com.clarkparsia.stardog.index.statistics.ObjectStatistics;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.util.SizeFunctions;

import java.io.IOException;

/**
 * Implementation of a loader for characteristic sets statistics that uses the default disk implementer of a
 * characteristic sets index
 */
public final class DiskCharacteristicSetsStatisticsLoader extends DiskCharacteristicSetsManager implements SelectivityStatistics.Loader {

	@Override
	public DiskCharacteristicSetsStatistics load(Index index, Directory directory) throws IndexException {
		// The cast sits outside the try: a wrong index type throws rather than producing empty
		// statistics.
		final CharacteristicSetsIndex csIndex = (CharacteristicSetsIndex) index;
		DiskCharacteristicSetsStatistics statistics = null;
		PageManager[] managers = null;

		try {
			final DiskDirectory statsDirectory;

			if (directory != null) {
				statsDirectory = (DiskDirectory) directory;
			} else {
				// Without a directory, the index's current statistics are dropped and its
				// statistics directory is initialised and used.
				csIndex.setStatistics(null);
				csIndex.initStatisticsDirectory();
				statsDirectory = csIndex.getStatisticsDirectory();
			}

			managers = initPageManagers(statsDirectory, index.getOptions());

			statistics = loadStatistics(managers, csIndex, statsDirectory);
		} catch (IOException e) {
			LOGGER.error("Error loading statistics", e);
			statistics = createEmptyStats(csIndex);
			// managers stays null when the failure came from initPageManagers or from a step
			// before it.
			if (managers != null) {
				statistics.setPageManagers(managers);
			}
		}

		return statistics;
	}

	private DiskCharacteristicSetsStatistics loadStatistics(PageManager[] managers, CharacteristicSetsIndex csIndex,
			DiskDirectory directory) throws IOException {

		DiskCharacteristicSetsStatistics statistics;
		IOFile structureFile = null, globalFile = null;
		try {
			final DiskCharacteristicSets sets = new DiskCharacteristicSets();
			final PropertyStatistics propertyStatistics = new PropertyStatistics();
			// These defaults survive when the global file is absent: empty property statistics and
			// zero object statistics.
			final ObjectStatistics objectStatistics = new ObjectStatistics(0.0, 0.0);

			// 10 MB cache with 4 KB per entry
			sets.initFromTrees(
					BPlusTreeFactory.factory(sets.new CharSetCompressor(), new NaturalOrderComparator())
						.cache(10485760L, SizeFunctions.constantSize(4096))
						.build(managers[1], managers[0].getPage(0), managers[0].getPage(1)),
					BPlusTreeFactory.factory(new ObjectCompressor(), new NaturalOrderComparator())
						.build(managers[3], managers[2].getPage(0), managers[2].getPage(1))
				);

			// The trees above are opened even when the structure file is missing; they are then
			// dropped together with sets.
			if(directory.fileExists(TRIE_STRUCTURE_FILE_NAME)) {
				structureFile = directory.getFile(TRIE_STRUCTURE_FILE_NAME, IOFile.Mode.READ_ONLY);

				if (directory.fileExists(GLOBAL_STATS_FILE_NAME)) {
					globalFile = directory.getFile(GLOBAL_STATS_FILE_NAME, IOFile.Mode.READ_ONLY);
					propertyStatistics.read(globalFile);
					objectStatistics.read(globalFile);
				}

				statistics = new DiskCharacteristicSetsStatistics(csIndex, sets.start(structureFile), propertyStatistics, objectStatistics, directory);
			}
			else {
				LOGGER.warn("Statistics cannot be loaded due to missing files (probably need to be rebuilt)");
				// This fallback has no location, so if it is installed on the index the next build
				// writes statistics.0.
				statistics = createEmptyStats(csIndex);
			}

			statistics.setPageManagers(managers);
		} finally {
			flushAndClose(structureFile);
			flushAndClose(globalFile);
		}

		return statistics;
	}

}
