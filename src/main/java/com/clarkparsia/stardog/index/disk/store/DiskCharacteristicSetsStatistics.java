/*
 * Characteristic-set statistics backed by disk: the base class holds the sets, property and object
 * statistics, while this class adds the directory they live in and the page managers behind their
 * B+ trees. The builder and loader construct it and then attach the managers through
 * setPageManagers; close releases them after the base close. The nested Factory connects the
 * statistics framework to the disk loader, the disk builder and an empty instance.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSetStatistics;
import com.clarkparsia.stardog.index.statistics.ObjectStatistics;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.DiskDirectory;

import java.io.IOException;

public class DiskCharacteristicSetsStatistics extends AbstractCharacteristicSetStatistics implements DiskStatistics {

	/** The page managers that are used when manipulating the BPlusTrees for characteristic sets */
	private PageManager[] pageManagers;

	/**
	 * May be null for fallback statistics; the builder reads its root directory name to number the
	 * next statistics directory.
	 */
	private final DiskDirectory directory;

	DiskCharacteristicSetsStatistics(CharacteristicSetsIndex csIndex, DiskCharacteristicSets sets, PropertyStatistics propertyStatistics,
			ObjectStatistics objectStatistics, DiskDirectory directory) {
		super(csIndex);

		setCharacteristicSets(sets);
		setPropertyStatistics(propertyStatistics);
		setObjectStatistics(objectStatistics);
		this.directory = directory;
	}

	void setPageManagers(PageManager[] pageManagers) {
		this.pageManagers = pageManagers;
	}

	@Override
	public void close() throws IOException {

		super.close();

		if (pageManagers != null) {
			for (PageManager manager : pageManagers) {
				manager.close();
			}
		}
	}

	@Override
	public DiskCharacteristicSets getCharacteristicSets() {
		// The constructor stores a DiskCharacteristicSets, which this cast relies on.
		return (DiskCharacteristicSets) super.getCharacteristicSets();
	}

	@Override
	public DiskDirectory getLocation() {
		return directory;
	}

	// unused because characteristic sets build their own files

	@Override
	public void write(ByteWriter writer) throws IOException {

	}

	@Override
	public void read(ByteReader reader) throws IOException {

	}

	public static class Factory implements SelectivityStatistics.Factory {

		@Override
		public SelectivityStatistics.Loader loader() {
			return new DiskCharacteristicSetsStatisticsLoader();
		}

		@Override
		public SelectivityStatistics.Builder builder() {
			return new DiskCharacteristicSetsStatisticsBuilder();
		}

		@Override
		public DiskCharacteristicSetsStatistics create(Index index) {
			// Yields empty statistics with no location, and fails with ClassCastException for an
			// index that is not a CharacteristicSetsIndex.
			return new DiskCharacteristicSetsManager().createEmptyStats((CharacteristicSetsIndex) index);
		}
	}
}
