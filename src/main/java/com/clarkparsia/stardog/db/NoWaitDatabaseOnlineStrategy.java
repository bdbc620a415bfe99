package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseOnlineStrategy;
import com.clarkparsia.stardog.StardogException;
import com.google.common.base.Preconditions;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * <p>Puts a database online at once. A search index that is not up to date is rebuilt afterwards by a
 * {@link DatabaseOnlineJob} in the background.</p>
 */
final class NoWaitDatabaseOnlineStrategy implements DatabaseOnlineStrategy {

	@Override
	public void online(final Database theDb) throws StardogException {
		Preconditions.checkArgument(theDb instanceof DatabaseImpl, "Cannot apply this online strategy to the provided database, it is not a compatible type");

		final DatabaseImpl aDb = (DatabaseImpl) theDb;

		aDb.getValidState().fireEvent(DatabaseValidEvent.STARTUP);
		aDb.getValidState().fireEvent(DatabaseValidEvent.FINISH);

		if (aDb.getSearchIndex() != null && aDb.getSearchIndexState().getState() != SearchIndexValidState.CLEAN) {
			// Same job data contract and group (the database name) as the reindex jobs of DatabaseImpl.
			final JobDetail aJob = JobBuilder.newJob(DatabaseOnlineJob.class)
			                                 .withIdentity("job:" + System.currentTimeMillis(), aDb.getName())
			                                 .build();
			aJob.getJobDataMap().put("mDatabase", aDb);

			final Trigger aTrigger = TriggerBuilder.newTrigger()
			                                       .withIdentity("trigger:" + System.currentTimeMillis(), aDb.getName())
			                                       .startNow()
			                                       .forJob(aJob)
			                                       .build();
			try {
				aDb.getScheduler().scheduleJob(aJob, aTrigger);
			}
			catch (SchedulerException e) {
				throw new StardogException(e);
			}
		}
	}
}
