package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.SearchException;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Housekeeping of the files of a database when it is initialized: its transaction logs and its
 * search index.</p>
 */
final class DatabaseFiles {

	private static final Logger LOG = LoggerFactory.getLogger(DatabaseFiles.class);

	private DatabaseFiles() {
	}

	/**
	 * Renames each file of the directory whose whole name matches the regular expression to the
	 * target name, replacing the file of that name. Files are taken in name order, so with several
	 * matches the last one in that order ends up under the target name.
	 */
	static void renameLogFiles(final File theDir, final String theRegex, final String theTarget) throws StardogException {
		final File[] aFiles = theDir == null ? null : theDir.listFiles();

		if (aFiles == null) {
			return;
		}

		Arrays.sort(aFiles);

		final Pattern aPattern = Pattern.compile(theRegex);
		final File aTarget = new File(theDir, theTarget);

		for (File aFile : aFiles) {
			if (aFile.isFile() && aPattern.matcher(aFile.getName()).matches()) {
				if (aTarget.exists() && !aTarget.delete()) {
					throw new StardogException("Could not replace the log file " + aTarget);
				}

				if (!aFile.renameTo(aTarget)) {
					throw new StardogException("Could not rename the log file " + aFile + " to " + aTarget);
				}
			}
		}
	}

	/**
	 * Rebuilds the search index of the database and marks it CLEAN.
	 */
	static void rebuildSearchIndex(final DatabaseImpl theDb) throws SearchException, IndexingException {
		SearchReindexer.reindex(theDb);
	}

	/**
	 * The reindex mode is neither "sync" nor "async": it is reported, and the database is handled as
	 * in "sync" mode, rebuilding a search index that is not CLEAN now.
	 */
	static void reindexOnInvalidMode(final DatabaseImpl theDb) throws StardogException {
		LOG.warn("Invalid search reindex mode '{}' for {}, expected 'sync' or 'async'; using 'sync'",
		         theDb.getOptions().get(DatabaseOptions.SEARCH_REINDEX_MODE), theDb.getName());

		if (theDb.getSearchIndexState().getState() != SearchIndexValidState.CLEAN) {
			try {
				rebuildSearchIndex(theDb);
			}
			catch (SearchException e) {
				throw new StardogException(e);
			}
			catch (IndexingException e) {
				throw new StardogException(e);
			}
		}
	}
}
