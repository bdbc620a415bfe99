/*
 * Builds characteristic-set statistics for an index into a new, numbered statistics directory
 * under the index root. build opens the six page managers and wires characteristic-set, object and
 * subject tree builders into the sets. It then rebuilds from the index, writes the structure and
 * global files, and only after that installs the result on the index. Any exception inside build's
 * try yields empty statistics that are not installed.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Implementation of a builder for characteristic sets statistics that uses the default disk implementer of a
 * characteristic sets index
 */
public class DiskCharacteristicSetsStatisticsBuilder extends DiskCharacteristicSetsManager implements SelectivityStatistics.Builder {


	public DiskCharacteristicSetsStatisticsBuilder() {
	}

	@Override
	public DiskCharacteristicSetsStatistics build(Index index, Optional<PrintStream> output) throws IndexException {

		// The cast sits outside the try, so a wrong index type throws instead of yielding empty
		// statistics.
		CharacteristicSetsIndex csIndex = (CharacteristicSetsIndex) index;

		try {
			// initialize all the page managers before creating the statistics instance
			DiskDirectory directory = createStatisticsDirectory(csIndex);
			PageManager[] managers = initPageManagers(directory, index.getOptions());

			final DiskCharacteristicSetsStatistics statistics = createEmptyStats(csIndex, directory);
			final DiskCharacteristicSets characteristicSets = statistics.getCharacteristicSets();

			statistics.setPageManagers(managers);

			// create all the necessary bplustree builders
			characteristicSets.initBuilders(
					createTreeBuilder(managers[0], managers[1], characteristicSets.new CharSetCompressor(), csIndex, directory),
					createTreeBuilder(managers[2], managers[3], new ObjectCompressor(), csIndex, directory),
					createTreeBuilder(managers[4], managers[5], new SubjectCompressor(), new SubjectComparator(), csIndex, directory),
					null
				);

			// rebuild statistics
			try {
				statistics.rebuild(output);
				persistStatistics(statistics, directory);
			} finally {
				// clear subjects pages
				managers[4].clear();
				managers[5].clear();
			}

			// Reached only when nothing above threw, so a failure leaves the index's earlier
			// statistics in place.
			csIndex.setStatistics(statistics);

			return statistics;

		} catch (Exception e) {
			LOGGER.debug("Error computing the selectivity statistics", e);
			return createEmptyStats(csIndex);
		}
	}

	private DiskDirectory createStatisticsDirectory(CharacteristicSetsIndex csIndex) throws IOException {
		DiskStatistics statistics = (DiskStatistics) csIndex.getStatistics();
		int suffix = 0;

		// The suffix is one more than the current directory's, e.g. statistics.3 gives
		// statistics.4; without current statistics or a location it stays 0.
		if (statistics != null && statistics.getLocation() != null) {
			String name = statistics.getLocation().getRootDir().getName();
			int noIndex = -1, index;
			// A name with no dot after its first character yields -1, so the suffix becomes 0; a
			// non-numeric tail throws NumberFormatException and also leaves 0.
			String tmp = (index = name.lastIndexOf('.')) > 0
					? name.substring(index + 1)
					: String.valueOf(noIndex);
			try {
				suffix = Integer.valueOf(tmp) + 1;
			} catch (NumberFormatException e) {
				LOGGER.warn("This name for a statistics directory is probably invalid: " + name);
				// this should not happen, but we take this if it happens
			}
		}

		return new DiskDirectory(new File(csIndex.getLocation().getRootDir(), "statistics." + suffix),
			new ChannelFile.Factory());
	}

	private void persistStatistics(DiskCharacteristicSetsStatistics statistics, DiskDirectory directory) throws IOException {
		IOFile structureFile = null, globalFile = null;

		try {
			// finish writes the trie structure; the global file then gets property statistics
			// before object statistics, the order in which the loader reads them back.
			structureFile = directory.getFile(TRIE_STRUCTURE_FILE_NAME, IOFile.Mode.READ_WRITE);
			statistics.getCharacteristicSets().finish(structureFile);
			globalFile = directory.getFile(GLOBAL_STATS_FILE_NAME, IOFile.Mode.READ_WRITE);
			statistics.getPropertyStatistics().write(globalFile);
			statistics.getObjectStatistics().write(globalFile);
		}
		catch (IndexException e) {
			// Only logged, so build still installs these statistics; an IOException instead
			// reaches build, which returns empty statistics.
			LOGGER.error("Statistics are invalid when persisted", e);
		}  finally {
			flushAndClose(structureFile);
			flushAndClose(globalFile);
		}
	}
}
