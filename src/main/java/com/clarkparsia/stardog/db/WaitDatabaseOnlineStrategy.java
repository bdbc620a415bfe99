package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseOnlineStrategy;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.SearchException;
import com.google.common.base.Preconditions;

/**
 * <p>Puts a database online after its search index, if it has one, is brought up to date: the
 * rebuild runs in the calling thread while the database is still going online, so no connection can
 * change the data meanwhile.</p>
 */
final class WaitDatabaseOnlineStrategy implements DatabaseOnlineStrategy {

	@Override
	public void online(final Database theDb) throws StardogException {
		Preconditions.checkArgument(theDb instanceof DatabaseImpl, "Cannot apply this online strategy to the provided database, it is not a compatible type");

		final DatabaseImpl aDb = (DatabaseImpl) theDb;

		aDb.getValidState().fireEvent(DatabaseValidEvent.STARTUP);

		try {
			if (aDb.getSearchIndex() != null) {
				while (aDb.getSearchIndexState().getState() != SearchIndexValidState.CLEAN) {
					aDb.getSearchIndexState().fireEvent(SearchIndexStateEvent.EXECUTE);
					SearchReindexer.reindex(aDb);
				}
			}
		}
		catch (SearchException e) {
			throw new StardogException(e);
		}
		catch (IndexingException e) {
			throw new StardogException(e);
		}

		aDb.getValidState().fireEvent(DatabaseValidEvent.FINISH);
	}
}
