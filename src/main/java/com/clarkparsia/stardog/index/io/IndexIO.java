package com.clarkparsia.stardog.index.io;

import com.clarkparsia.common.io.Files2;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.spi.annotations.Memory;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility class which aids in the reading, copying, and migrating of some index.
 * </p>
 * 
 */
@Singleton
public final class IndexIO {

	private static final Logger	logger			= LoggerFactory.getLogger(IndexIO.class);

	public static final String	INDEX_METADATA	= "index.metadata";

	private final List<Reader>			diskReaders;
	private final List<Reader>			memoryReaders;
	private final IndexBulkLoaderFactory	bulkLoaderFactory;
	private final Provider<IndexLimit>		limitProvider;

	@Inject
	IndexIO(@Memory Set<Reader> memReaders,
	        @Disk Set<Reader> diskReaders,
	        IndexBulkLoaderFactory bulkLoaderFactory,
	        Provider<IndexLimit> limitProvider) {
		// Reversed ordering puts the highest version at index 0. readIndex tries that reader
		// first, and migrate compares against it.
		final Ordering<Reader> ordering = Ordering.from(new VersionComparator()).reverse();

		this.memoryReaders = ordering.sortedCopy(memReaders);
		this.diskReaders = ordering.sortedCopy(diskReaders);

		this.bulkLoaderFactory = bulkLoaderFactory;

		this.limitProvider = limitProvider;
	}

	/**
	 * <p>
	 * Read an existing index from the specified directory.
	 * </p>
	 * 
	 * <p>
	 * TODO: This method should also verify that a sufficient number of files
	 * exist to exclude migration.  This is tricky to implement, but it would
	 * eliminate weirdness in some cases and allow for much better error
	 * messages.
	 * </p>
	 * 
	 * @param indexDataDirectory the location of the index
	 * @return the Index
	 */
	public Index read(final File indexDataDirectory) throws IOException, IndexException {
		// With seekReader false, only the newest reader is tried. Indexes in older formats must go
		// through migrate.
		return readIndex(indexDataDirectory, false, limitProvider.get());
	}

	/**
	 * Read the system index from the specified directory.
	 */
	public Index readSystemIndex(final File indexDataDirectory) throws IOException, IndexException {
		// System indexes are not limited in any way
		return readIndex(indexDataDirectory, false, IndexLimit.UNLIMITED);
	}

	/**
	 * Read the index from the specified directory with the specified index limit
	 */
	private Index readIndex(final File indexDataDirectory, final boolean seekReader, final IndexLimit indexLimit)
			throws IOException, IndexException {
		if (!indexDataDirectory.isDirectory()) {
			throw new IndexException("File is not a directory, could not find an index at this location");
		}

		File metadataFile = new File(indexDataDirectory, INDEX_METADATA);

		if (!metadataFile.exists()) {
			throw new IndexException("Directory is missing index metadata information, or it is malformed.  Try using " +
			                         "the command line migrate utility to update your index to an appropriate " +
			                         "version.  See 'stardog help migrate' for more information on the migration" +
			                         " utility.");
		}

		// A missing file cannot reach here, so this metadata comes from disk rather than the
		// nameless default.
		IndexMetadata metadata = IndexMetadata.read(metadataFile);

		// If we are an older version of the metadata, upgrade now so that it will be considered in the future!
		if (metadata.getMetadataVersion() < IndexMetadata.METADATA_VERSION) {
			try {
				// Serialising into a temp file first means metadataFile is only overwritten once a
				// full copy exists.
				File tempFile = File.createTempFile("metadata", ".tmp");

				OutputStream out = new FileOutputStream(tempFile);
				metadata.write(out);

				out.flush();
				out.close();

				Files.copy(tempFile, metadataFile);
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
			catch (IOException e) {
				logger.warn("Automatic migration of index metadata failed.  We'll try again the next time this index is loaded");
			}
		}

		// reader can be memory or disk reader
		Reader reader = null;
		// Both lists are indexed whatever the index type, so both reader sets must be non-empty or
		// this throws.
		Reader defaultMemReader = memoryReaders.get(0);
		Reader defaultDiskReader = diskReaders.get(0);

		if (metadata.isMemory()) {
			if (defaultMemReader.canRead(metadata.getIndexFormatVersion())) {
				reader = defaultMemReader;
			}
			else if (seekReader) {
				// Starts at 1 because index 0 was just tried. The list is in descending order, so
				// the first match is the newest reader accepting this format.
				for (int i = 1; i < memoryReaders.size(); i++) {
					final Reader curReader = memoryReaders.get(i);
					if (curReader.canRead(metadata.getIndexFormatVersion())) {
						reader = curReader;
						break;
					}
				}
			}
		}
		else if (metadata.isDisk()) {
			if (defaultDiskReader.canRead(metadata.getIndexFormatVersion())) {
				reader = defaultDiskReader;
			}
			else if (seekReader) {
				for (int i = 1; i < diskReaders.size(); i++) {
					final Reader curReader = diskReaders.get(i);
					if (curReader.canRead(metadata.getIndexFormatVersion())) {
						reader = curReader;
						break;
					}
				}
			}
		}

		// Also reached when the metadata marks neither a memory nor a disk index.
		if (reader == null) {
			throw new IndexException("Directory appears to contain a valid index, but an appropriate reader could not be found for the index type or version.  Try using the command line migrate utility to update your index to an appropriate version.  See 'stardog help migrate' for more information on the migration utility.");
		}

		return reader.read(indexDataDirectory, indexLimit);
	}

	/**
	 * Migrate the index at the specified location. This is an idempotent
	 * operation, so it can be run repeatedly and will not adversely impact
	 * those indexes that do not need migration.  A return value of true
	 * indicates that the index at this location needed and possibly received
	 * a migration, whereas a value of false indicates that the index is fine
	 * as it is and no further migration is necessary.
	 * 
	 * @param indexDataDirectory the location of te index
	 * @throws IOException
	 * @throws IndexException
	 */
	public boolean migrate(final File indexDataDirectory) throws IOException, IndexException {

		// to read an index we need at least a data dir
		File rawdir = IndexUtils.getDataDir(indexDataDirectory);

		// We need a metadata file.  If one doesn't exist make it.
		File metadatafile = new File(indexDataDirectory, INDEX_METADATA);
		// With no metadata file, one is synthesised inside the data dir so an old reader can open
		// the index. It is deleted again after reading.
		IndexMetadata md = null;

		boolean deleteMetadataOnExit = false;

		if (!metadatafile.exists()) {
			deleteMetadataOnExit = true;

			rawdir = new File(indexDataDirectory, "data");

			metadatafile = new File(rawdir, INDEX_METADATA);

			// i'm a disk index, check to see if i can live up to that billing
			if (new File(rawdir, "pages.0").exists() &&
				new File(rawdir, "keys.0").exists()) {
				// examine what is there and create a metadata file for it in rawdir
				OutputStream outfile = new FileOutputStream(metadatafile);
				// Fixed disk defaults are used here: 8192-byte pages and files of 33554432 bytes
				// (32 × 1024 × 1024).
				Metadata diskOptions = DiskOptions.diskDefault(indexDataDirectory.getName(), indexDataDirectory);
				diskOptions.set(DiskOptions.PAGESIZE, 8192);
				diskOptions.set(DiskOptions.FILESIZE, 33554432L); // 32MB
				diskOptions.set(DiskOptions.DICTIONARY_TYPE, (byte) 0);

				// Format version 0 makes the seeking read below look for an older reader that
				// accepts 0.
				md = new IndexMetadata(0, diskOptions);
				md.write(outfile);
				outfile.close();

			}
			else {
				// without the disk files this looks like a persisted memory index, which cannot be migrated
				throw new IndexException("No metadata found and the existing index appears to be a persisted memory " +
				                         "index. We are unable to migrate this index.  You will need to re-create " +
				                         "from scratch.");
			}
		}
		else {
			md = IndexMetadata.read(metadatafile);
		}

		// let's check the metadata and be safe about our works
		if (md.isMemory() && !memoryReaders.isEmpty() && memoryReaders.get(0).version() == md.getIndexFormatVersion() ||
			md.isDisk() && !diskReaders.isEmpty() && diskReaders.get(0).version() == md.getIndexFormatVersion()) {
			return false;
		}

		Index oldIndex;
		try {
			// Read in our good old broken index
			oldIndex = readIndex(rawdir, true, limitProvider.get());
		}
		finally {
			// if we had make me a meta-data file, cleanup our mess
			if (deleteMetadataOnExit) {
				// Runs even when reading fails, so a synthesised metadata file never stays behind.
				metadatafile.delete();
			}
		}

		// now migrate the index.  first read the existing index, then for each triple in that index,
		// load it in to the new index.  we'll use a temporary home for this new index that will be
		// removed once we're done. Make a temporary home, but don't populate it just yet.  We'll let the
		// loaders populate it as they see fit
		File temporaryHome = Files.createTempDir();

		// populate the options from the previous methods metadata. If we had issues reading the metadata, just
		// generate some generic options
		Metadata mdOptions = md == null ? Metadata.create() : md.getOptions();

		// Equivalent to md.isDisk() || !metadatafile.exists(). An index whose metadata was
		// synthesised and then deleted is always rebuilt as a disk index.
		boolean disk = !md.isDisk() && metadatafile.exists() ? false : true;
		if (disk) {
			// Only the disk loader is pointed at the temporary home. A memory loader keeps the old
			// options unchanged.
			mdOptions.set(IndexOptions.HOME, temporaryHome);
		}

		// create our new index bulk loader
		final IndexBulkLoader loader = disk
			? bulkLoaderFactory.createDiskIndexBulkLoader(mdOptions)
			: bulkLoaderFactory.createMemIndexBulkLoader(mdOptions);

		IndexConnection conn = oldIndex.openConnection();
		try {
			IndexReader reader = conn.getReader();

			// this loop always has an IndexOrder.SPO
			for (final Quad t : reader.getTertiaryIndex(IndexOrder.SPO)) {
				final Value s = reader.getMappings().getValue(t.getX());
				final Value p = reader.getMappings().getValue(t.getY());
				final Value o = reader.getMappings().getValue(t.getZ());
				final Value g = t.getContext() == -1 ? null : reader.getMappings().getValue(t.getContext());

				loader.add(loader.getMappings().map(s),
						   loader.getMappings().map(p),
						   loader.getMappings().map(o),
						   g == null ? -1 : loader.getMappings().map(g));
			}

			Index newIndex = loader.build();

			// The new index is closed, then reopened, so the size check reads through a fresh
			// connection.
			newIndex.close();

			IndexConnection newConn = newIndex.openConnection();
			// check thy triple size
			try {
				long size = newConn.getReader().size();

				// A count mismatch aborts before either directory is touched.
				if (size != reader.size()) {
					throw new IndexException(String.format("Size of migrated index size of %s did not match " +
							"expected value of %s", size, reader.size()));
				}
			}
			finally {
				newConn.close();
			}
		}
		finally {
			try {
				conn.close();
			}
			finally {
				oldIndex.close();
			}
		}

		// now we have a fully repopulated index.  first we'll move the old index out of place, then move
		// our new one into the old ones spot
		File tmpIndex = Files.createTempDir();
		try {
			FileUtils.copyDirectory(indexDataDirectory, tmpIndex);
			FileUtils.forceDelete(indexDataDirectory);
		}
		catch (IOException ioe) {
			throw new IndexException("Copy of index was created, but could not move the existing index.", ioe);
		}

		try {
			FileUtils.moveDirectory(temporaryHome, indexDataDirectory);
			
			// Fix the metadata to reflect the moved index.
			IndexMetadata mdCheck = IndexMetadata.read(new File(indexDataDirectory, INDEX_METADATA));
			mdCheck.getOptions().set(IndexOptions.HOME, indexDataDirectory);
			OutputStream out = new FileOutputStream(new File(indexDataDirectory, INDEX_METADATA));
			mdCheck.write(out);
		}
		catch (IOException e) {
			// Puts the saved copy back so that migrate can be run again.
			try {
				FileUtils.moveDirectory(tmpIndex, indexDataDirectory);
				throw new IndexException("Could not move migrated index into location of previous index.  However, " +
						"previous index was successfully restored, so you may try to migrate again.");
			}
			catch (IOException ee) {
				throw new IndexException("Could not move migrated index into location of previous index, and moving " +
						"previous index back into place also failed. We might have just erased your data by " +
						"accident, we're sorry.  The temporary location of the old index is '" + tmpIndex +
						"', if you try and move that directory back into place at '" + indexDataDirectory + "' you " +
						"may be able to re-attempt migration. Sorry about that, but the dog got hungry, nom nom nom.");
			}
		}

		// The backup is removed only after the new index is in place.
		FileUtils.forceDelete(tmpIndex);

		return true;
	}

	/**
	 * Create a copy of the index found at {@code srcIndexDir} and place it at {@code destIndexDir}.
	 */
	public void copy(final File srcIndexDir, final File destIndexDir) throws IndexException, IOException {
		if (!srcIndexDir.exists()) {
			throw new IndexException("Index to copy does not exist");
		}

		// An existing destination is accepted only when empty.
		if (destIndexDir.exists() && destIndexDir.listFiles().length > 0) {
			throw new IndexException("Index location to copy to already exists.");
		}

		if (!destIndexDir.exists() && !destIndexDir.mkdir()) {
			throw new IOException("Could not create destination directory!");
		}

		Files2.copyDirectory(srcIndexDir, destIndexDir);

		// Fix the metadata to reflect the copied index's name.
		final File destMdFile = new File(destIndexDir, INDEX_METADATA);
		final IndexMetadata destMd = IndexMetadata.read(destMdFile);

		// The copied metadata still names the source, so name and home are rewritten for the
		// destination.
		destMd.getOptions().set(DatabaseOptions.NAME, destIndexDir.getName());
		destMd.getOptions().set(IndexOptions.HOME, destIndexDir);

		final FileOutputStream destMdOut = new FileOutputStream(destMdFile);
		try {
			destMd.write(destMdOut);
			destMdOut.flush();
		} finally {
			destMdOut.close();
		}
	}

	/**
	 * comparator for readers by version which is used to choose which reader to use
	 * 
	 */
	private static class VersionComparator implements Comparator<Reader> {
		/**
		 * Ascending by version. The constructor reverses it.
		 */
		@Override
		public int compare(final Reader arg0, final Reader arg1) {
			return Longs.compare(arg0.version(), arg1.version());
		}
	};
}
