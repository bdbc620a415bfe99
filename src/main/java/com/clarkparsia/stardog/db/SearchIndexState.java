package com.clarkparsia.stardog.db;

/**
 * <p>Holds how far the search index of a database is behind its data.</p>
 *
 * <ul>
 * <li>{@link SearchIndexStateEvent#SCHEDULE}: data changed and a rebuild may wait, so a CLEAN index
 * becomes DIRTY; a REALLY_DIRTY index stays so.</li>
 * <li>{@link SearchIndexStateEvent#EXECUTE}: the rebuild is to run now, so the index is REALLY_DIRTY
 * until a rebuild sets it CLEAN.</li>
 * </ul>
 */
final class SearchIndexState {

	private SearchIndexValidState mState;

	SearchIndexState(final SearchIndexValidState theState) {
		mState = theState;
	}

	synchronized SearchIndexValidState getState() {
		return mState;
	}

	synchronized void setState(final SearchIndexValidState theState) {
		mState = theState;
	}

	/**
	 * Move the state on the event.
	 */
	synchronized void transition(final SearchIndexStateEvent theEvent) {
		switch (theEvent) {
			case SCHEDULE:
				if (mState == SearchIndexValidState.CLEAN) {
					mState = SearchIndexValidState.DIRTY;
				}
				break;
			case EXECUTE:
				mState = SearchIndexValidState.REALLY_DIRTY;
				break;
		}
	}

	/**
	 * Same as {@link #transition}.
	 */
	void fireEvent(final SearchIndexStateEvent theEvent) {
		transition(theEvent);
	}
}
