package com.clarkparsia.stardog.db;

/**
 * <p>Holds the online/offline state of a database and moves it on the lifecycle events. Reaching
 * ONLINE or OFFLINE also records the new state in the system catalog through the database.</p>
 *
 * <pre>
 * ONLINE  --SHUTDOWN--> GOING_OFFLINE --FINISH--> OFFLINE
 * OFFLINE --STARTUP-->  GOING_ONLINE  --FINISH--> ONLINE
 * </pre>
 *
 * Any other event leaves the state as it is.
 */
final class DatabaseStateHolder {

	private final DatabaseImpl mDatabase;

	private DatabaseValidState mState;

	DatabaseStateHolder(final DatabaseImpl theDatabase, final DatabaseValidState theState) {
		mDatabase = theDatabase;
		mState = theState;
	}

	synchronized DatabaseValidState getState() {
		return mState;
	}

	synchronized void fireEvent(final DatabaseValidEvent theEvent) {
		switch (mState) {
			case ONLINE:
				if (theEvent == DatabaseValidEvent.SHUTDOWN) {
					mState = DatabaseValidState.GOING_OFFLINE;
				}
				break;
			case GOING_OFFLINE:
				if (theEvent == DatabaseValidEvent.FINISH) {
					mState = DatabaseValidState.OFFLINE;
					mDatabase.markOffline();
				}
				break;
			case OFFLINE:
				if (theEvent == DatabaseValidEvent.STARTUP) {
					mState = DatabaseValidState.GOING_ONLINE;
				}
				break;
			case GOING_ONLINE:
				if (theEvent == DatabaseValidEvent.FINISH) {
					mState = DatabaseValidState.ONLINE;
					mDatabase.markOnline();
				}
				break;
		}
	}
}
