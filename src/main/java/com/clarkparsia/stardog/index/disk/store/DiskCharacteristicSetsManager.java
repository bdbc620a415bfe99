/*
 * Shared helpers for the disk characteristic-set statistics builder and loader: empty statistics,
 * B+ tree builders, the six page managers behind the trees, and a flush-and-close that logs
 * instead of throwing. Callers run initPageManagers first and then hand consecutive pairs of its
 * result to createTreeBuilder. That method takes root pages 0 and 1 from the even-indexed key
 * manager and writes entries through the odd-indexed value manager.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.util.NaturalOrderComparator;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.btree.DefaultUnsortedBPlusTreeBuilder;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.index.statistics.ObjectStatistics;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.util.ProgressMonitor;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class providing common methods for managing disk characteristic sets and statistics
 */
public class DiskCharacteristicSetsManager {


	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsManager.class);

	protected static final String TRIE_STRUCTURE_FILE_NAME = "stats.structure";
	protected static final String GLOBAL_STATS_FILE_NAME = "stats.global";


	protected DiskCharacteristicSetsStatistics createEmptyStats(CharacteristicSetsIndex csIndex)  {
		return createEmptyStats(csIndex, null);
	}

	/**
	 * Starts with empty sets and property statistics and zero object statistics; with a null
	 * directory, getLocation on the result returns null.
	 */
	protected DiskCharacteristicSetsStatistics createEmptyStats(CharacteristicSetsIndex csIndex, DiskDirectory directory) {
		return new DiskCharacteristicSetsStatistics(csIndex, new DiskCharacteristicSets(), new PropertyStatistics(),
			new ObjectStatistics(0.0, 0.0), directory);
	}

	protected <T extends Comparable<T>> BPlusTreeBuilder<T> createTreeBuilder(PageManager keysManager, PageManager valuesManager,
			SortedDataCompressor<T> compressor, CharacteristicSetsIndex csIndex, DiskDirectory directory) throws IOException {

		return createTreeBuilder(keysManager, valuesManager, compressor, new NaturalOrderComparator(), csIndex, directory);
	}

	protected <T> BPlusTreeBuilder<T> createTreeBuilder(PageManager keysManager, PageManager valuesManager,
			SortedDataCompressor<T> compressor, Comparator<T> comparator, CharacteristicSetsIndex csIndex, DiskDirectory directory)
			throws IOException {

		// Pages 0 and 1 of the key manager become the tree's root pages, which initPageManagers
		// makes sure exist; progress is not reported.
		return new DefaultUnsortedBPlusTreeBuilder<>(csIndex.getOptions(), directory, valuesManager,
				keysManager.getPage(0), keysManager.getPage(1), compressor, comparator, ProgressMonitor.silent(), null);
	}

	protected PageManager[] initPageManagers(DiskDirectory directory, Metadata metadata) throws IOException {
		long fileSize = DiskOptions.fileSize(metadata);
		int pageSize = DiskOptions.pageSize(metadata);
		// All six files share this stats file name from the metadata plus a suffix, e.g. stats
		// gives stats_cs_keys through stats_subj_values.
		String statsFileName = metadata.get(DiskOptions.STATS_FILENAME);

		PageManagerBuilder managerBuilder = new PageManagerBuilder().fileSize(fileSize).pageSize(pageSize);
		// Callers index this array by position: 0/1 hold characteristic-set keys/values, 2/3
		// object keys/values, 4/5 subject keys/values.
		PageManager[] managers = new PageManager[] {
				managerBuilder.fileName(statsFileName + "_cs_keys").multiPage().build(directory),
				managerBuilder.fileName(statsFileName + "_cs_values").singlePage().build(directory),
				managerBuilder.fileName(statsFileName + "_obj_keys").multiPage().build(directory),
				managerBuilder.fileName(statsFileName + "_obj_values").singlePage().build(directory),
				managerBuilder.fileName(statsFileName + "_subj_keys").multiPage().build(directory),
				managerBuilder.fileName(statsFileName + "_subj_values").singlePage().build(directory)
			};

		// Only the key managers at even indices are padded: one with fewer than two pages gets two
		// more, e.g. a new empty file goes from 0 to 2 pages.
		for (int i = 0; i < managers.length; i += 2) {
			if (managers[i].size() < 2) {
				managers[i].newPage();
				managers[i].newPage();
			}
		}

		return managers;
	}

	/**
	 * Accepts null. An IOException from flush or close is logged, and close is attempted even when
	 * flush throws.
	 */
	protected void flushAndClose(IOFile file) {
		try {
			if (file != null) {
				try {
					file.flush();
				}
				finally {
					// Close runs in finally so a failed flush still releases the file; if close
					// also throws, its exception is the one logged.
					file.close();
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Could not flush and close file", e);
		}
	}
}
