/*
 * Quartz job that brings a database's search index up to date. It pulls the DatabaseImpl from the
 * job data map under the key "mDatabase", then loops: each pass fires an EXECUTE event on the
 * search-index state machine and, when a search index exists, reindexes. The loop ends when the
 * state reads CLEAN, when interrupted, or on the first indexing error.
 */
package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.SearchException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * <p>Job type for bringing the search index of a database up to date</p>
 *
 */
public final class DatabaseOnlineJob implements InterruptableJob {

	/**
	 * The flag which indicates if this job has been interrupted
	 */
	private AtomicBoolean interrupted = new AtomicBoolean(false);

	public void execute(final JobExecutionContext theContext) throws JobExecutionException {
		final JobDataMap data = theContext.getJobDetail().getJobDataMap();

		// The cast throws ClassCastException if the map holds some other type under this key.
		final DatabaseImpl db = (DatabaseImpl) data.get("mDatabase");

		if (db == null) {
			throw new JobExecutionException("Cannot execute a job with a null database");
		}

		reindexUntilClean(db);
	}

	private void reindexUntilClean(final DatabaseImpl theDB) throws JobExecutionException {
		// Both conditions are rechecked before each pass; if the state never becomes CLEAN and no
		// interrupt arrives, the loop keeps going.
		while (theDB.getSearchIndexState().getState() != SearchIndexValidState.CLEAN && !interrupted.get()) {
			try {
				theDB.getSearchIndexState().fireEvent(SearchIndexStateEvent.EXECUTE);
				if (theDB.getSearchIndex() != null) {
					SearchReindexer.reindex(theDB);
				}
			}
			catch (SearchException e) {
				// Either index exception ends the job at once, wrapped so Quartz receives a
				// JobExecutionException.
				throw new JobExecutionException(e);
			}
			catch (IndexingException e) {
				throw new JobExecutionException(e);
			}
		}
	}

	/**
	 * Only sets the flag; a reindex pass already running completes, and the loop stops before
	 * starting another. The atomic flag carries the change across threads.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		interrupted.set(true);
	}
}
