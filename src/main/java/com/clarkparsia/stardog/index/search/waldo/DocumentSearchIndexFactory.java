/*
 * Opens a search index either in memory or on a Lucene file-system directory. Both directory
 * variants check the path, open the store, and compare the stored format version with
 * Waldo.LUCENE_VERSION. The first variant rejects an older format with ObsoleteIndexException. The
 * second rebuilds an older format in place through the given indexing strategy. An opened flag,
 * set just before a successful return, decides in finally whether the index and directory must be
 * released.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.IndexingUtils;
import com.clarkparsia.stardog.index.search.ObsoleteIndexException;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndex;
import com.clarkparsia.stardog.index.search.SearchIndexFactory;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the creation of Waldo instances
 */
final class DocumentSearchIndexFactory implements SearchIndexFactory {

	private static final Logger LOG = LoggerFactory.getLogger(DocumentSearchIndexFactory.class);

	/**
	 * A fresh SearchLimit is taken from the provider for each index created.
	 */
	private final Provider<SearchLimit> searchLimitProvider;

	@Inject
	public DocumentSearchIndexFactory(final Provider<SearchLimit> searchLimitProvider) {
		this.searchLimitProvider = searchLimitProvider;
	}

	@Override
	public SearchIndex create() throws SearchException {
		return SearchIndexImpl.inMemory(searchLimitProvider.get());
	}

	@Override
	public SearchIndex create(final File dir) throws SearchException, ObsoleteIndexException {
		// Checked before anything is opened; a path that is not a directory raises
		// IllegalArgumentException.
		Preconditions.checkArgument(dir.isDirectory(),
				"The file for the Waldo index must be a directory");

		FSDirectory directory = null;
		SearchIndexImpl waldo = null;
		// Only the successful return sets this, so every exception path, ObsoleteIndexException
		// included, closes both resources in finally.
		boolean opened = false;
		try {
			directory = FSDirectory.open(dir);
			waldo = SearchIndexImpl.forDirectory(directory,
					searchLimitProvider.get());

			final Version indexVersion = LuceneIndexInfo.getIndexVersion(directory);
			// A version equal to or newer than LUCENE_VERSION is accepted as is.
			if (indexVersion.onOrAfter(Waldo.LUCENE_VERSION)) {
				opened = true;
				return waldo;
			}

			throw new ObsoleteIndexException(String.format(
					"The search index could not be opened, it's format version %s is out of date and requires migration to the latest format.",
					indexVersion.name()));
		} catch (IOException e) {
			// An IOException from opening the store or reading its version becomes a
			// SearchException.
			throw new SearchException(e);
		} finally {
			if (!opened) {
				closeQuietly(directory, waldo);
			}
		}
	}

	@Override
	public SearchIndex create(final File dir, final Index index, final IndexingStrategy strategy)
			throws SearchException, IndexingException {
		Preconditions.checkArgument(dir.isDirectory(),
				"The file for the Waldo index must be a directory");

		FSDirectory directory = null;
		SearchIndexImpl waldo = null;
		boolean opened = false;
		try {
			directory = FSDirectory.open(dir);
			waldo = SearchIndexImpl.forDirectory(directory,
					searchLimitProvider.get());

			final Version indexVersion = LuceneIndexInfo.getIndexVersion(directory);
			// index and strategy are only checked on this path, so both may be null when the
			// stored format is current.
			if (!indexVersion.onOrAfter(Waldo.LUCENE_VERSION)) {
				if (index == null) {
					throw new IndexingException(
							"The search index must be migrated but the RDF index is null and cannot be completed.");
				}

				if (strategy == null) {
					throw new IndexingException(
							"The search index must be migrated but no indexing strategy for the migration is specified.");
				}

				LOG.info(
						"The search index for {} uses an obsolete format, automatically migrating to the latest version.",
						index.getName());

				// The migration writes into the index that was just opened, which is then
				// returned.
				try {
					// Both failure types are rewrapped with the same message, so callers see a
					// single migration error.
					IndexingUtils.index(waldo, index, strategy);
				} catch (IndexingException e) {
					throw new IndexingException("Automatic search index migration failed.", e);
				} catch (SearchException e) {
					throw new IndexingException("Automatic search index migration failed.", e);
				}
			}

			opened = true;
			return waldo;
		} catch (IOException e) {
			throw new SearchException(e);
		} finally {
			if (!opened) {
				closeQuietly(directory, waldo);
			}
		}
	}

	/**
	 * waldo is closed before the directory it was opened on; either may be null if opening failed
	 * partway.
	 */
	private static void closeQuietly(final FSDirectory directory, final SearchIndexImpl waldo) {
		if (waldo != null) {
			waldo.close();
		}
		Closeables.closeQuietly(directory);
	}
}
