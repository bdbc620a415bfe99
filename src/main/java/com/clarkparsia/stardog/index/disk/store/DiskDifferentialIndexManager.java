package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.DifferentialIndexManager;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.disk.BPlusForest;
import com.clarkparsia.stardog.io.disk.DiskDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Creates the collections of the differential indexes as B+ trees of a forest of their own, kept in
 * the diff subdirectory of the index directory.
 */
final class DiskDifferentialIndexManager implements DifferentialIndexManager {

	private final BPlusForest mForest;

	/**
	 * With {@code theCreateNew} the forest is created empty, clearing any existing diff files;
	 * without it the diff directory must already exist and its trees are opened as they are.
	 */
	DiskDifferentialIndexManager(final DiskDirectory theDir, final boolean theCreateNew) throws IOException {
		final File aDiffDir = new File(theDir.getRootDir(), DiskOptions.DIFF_FILENAME.getDefaultValue());

		if (!theCreateNew && !aDiffDir.exists()) {
			throw new FileNotFoundException(aDiffDir.getName());
		}

		final DiskDirectory aDirectory = new DiskDirectory(aDiffDir, theDir.getFileFactory());

		if (theCreateNew) {
			mForest = BPlusForest.createClearForest(aDirectory);
			// The cleared forest reserves the key pages of the BASE range, which the DIFF_ADD trees
			// use; the DIFF_REM trees use the range after it, reserved here.
			DiskIndexUtils.reserveKeyPages(mForest.getKeys());
		}
		else {
			mForest = BPlusForest.createForest(aDirectory);
		}
	}

	@Override
	public IndexedCollection<Quad> createQuadCollection(final IndexOrder theOrder, final NaryIndexType theType) throws IndexException {
		try {
			return mForest.createQuadTree(theOrder, theType);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public IndexedCollection<Triple> createTripleCollection(final IndexOrder theOrder, final NaryIndexType theType) throws IndexException {
		try {
			return mForest.createTripleTree(theOrder, theType);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public IndexedCollection<ContextCount> createContextCountCollection(final NaryIndexType theType) throws IndexException {
		try {
			return mForest.createContextCountTree(theType);
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	@Override
	public void close() throws IndexException {
		try {
			mForest.close();
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}
}
