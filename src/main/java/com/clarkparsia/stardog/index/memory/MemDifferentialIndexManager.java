/*
 * Provides the collections for the differential indexes of the in-memory store, stored in a
 * sub-directory of the index's disk directory or purely in memory when no directory is given. The
 * constructor either clears the sub-directory for a fresh start or requires it to already exist.
 * Each requested collection is an array for the given order, backed by a file whose name joins the
 * order and index type ordinals. close() closes the sub-directory if there is one.
 */
package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.DifferentialIndexManager;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexedCollection;
import com.clarkparsia.stardog.index.NaryIndexType;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class MemDifferentialIndexManager implements DifferentialIndexManager {
	/**
	 * Null means every collection is created in memory only.
	 */
	private final DiskDirectory directory;

	public MemDifferentialIndexManager(DiskDirectory dir, boolean isCreateNew) throws IOException {
		super();
	
		if (dir == null) {
			directory = null;
		} else {
		    File diffDir = new File(dir.getRootDir(), DiskOptions.DIFF_FILENAME.getDefaultValue());
		    if (diffDir.exists()) {
		        // With isCreateNew, files left in an existing diff directory are deleted; without
		        // it, a missing directory is an error.
		        if (isCreateNew) FileUtil.deleteFiles(diffDir);
		    } else if (!isCreateNew) {
		        throw new FileNotFoundException(diffDir.getName());
		    }
		    directory = new DiskDirectory(diffDir, dir.getFileFactory());
		}
	}

	private <T> IndexedCollection<T> createIndexCollection(IndexOrder order, NaryIndexType type)
    throws IndexException {
	    // The base index is not managed here; only differential index types get collections.
	    assert type != NaryIndexType.BASE;
		try {
			if (directory == null) {
				return MemIndexUtils.createArray(order);
			}
			// Two-digit order ordinal followed by the type ordinal, e.g. order ordinal 3 and type
			// ordinal 1 give "index.031", so files of different types for one order do not
			// collide.
			String filename = String.format("index.%02d%d", order.ordinal(), type.ordinal());
			return MemIndexUtils.createArray(directory.getFile(filename, IOFile.Mode.READ_WRITE), order);
		}
		catch (IOException io) {
			throw new IndexException(io);
		}
	}
	
	@Override
    public IndexedCollection<Quad> createQuadCollection(IndexOrder order, NaryIndexType indexType)
                                                                                                  throws IndexException {
	    return createIndexCollection(order, indexType);
    }

	@Override
    public IndexedCollection<Triple> createTripleCollection(IndexOrder order, NaryIndexType indexType)
                                                                                                     throws IndexException {
	    return createIndexCollection(order, indexType);
    }

	@Override
    public IndexedCollection<ContextCount> createContextCountCollection(NaryIndexType indexType)
                                                                                                throws IndexException {
	    return createIndexCollection(IndexOrder.C, indexType);
    }

	@Override
	public void close() throws IndexException {
		try {
			if (directory != null) {
			    directory.close();
			}
		}
		catch (IOException io) {
			throw new IndexException(io);
		}
	}
}
