/*
 * Quartz job that reindexes a database's search index until its state reads CLEAN. It reads the
 * DatabaseImpl from the job data under "mDatabase" and, unlike the online job, fires no state
 * event itself, so leaving the loop relies on the reindexing changing the state, an interrupt, or
 * an indexing error.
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
 * <p>Job type for reindexing the search index of a database until it is clean</p>
 *
 */
public final class SearchReindexJob implements InterruptableJob {

	/**
	 * The flag which indicates if this job has been interrupted
	 */
	private AtomicBoolean interrupted = new AtomicBoolean(false);

	public void execute(final JobExecutionContext theContext) throws JobExecutionException {
		final JobDataMap data = theContext.getJobDetail().getJobDataMap();

		// A value of another type under this key causes a ClassCastException.
		final DatabaseImpl db = (DatabaseImpl) data.get("mDatabase");

		if (db == null) {
			throw new JobExecutionException("Cannot execute a job with a null database");
		}

		// With no search index the body does nothing, so each pass only rechecks the state and the
		// interrupt flag.
		while (db.getSearchIndexState().getState() != SearchIndexValidState.CLEAN && !interrupted.get()) {
			try {
				if (db.getSearchIndex() != null) {
					SearchReindexer.reindex(db);
				}
			}
			catch (SearchException e) {
				throw new JobExecutionException(e);
			}
			catch (IndexingException e) {
				throw new JobExecutionException(e);
			}
		}
	}

	/**
	 * Sets the flag checked before each pass; a reindex already under way is allowed to finish.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		interrupted.set(true);
	}
}
