package com.clarkparsia.stardog.index.disk.store;

/**
 * How often an object occurs in a characteristic set. Entries are identified, compared and hashed
 * by the characteristic set ID and the object alone, so an entry with any count finds the stored
 * entry of the same set and object.
 */
public final class ObjectCountEntry implements Comparable<ObjectCountEntry> {

	private final int mCharSetId;

	private final long mObject;

	private int mCount;

	public ObjectCountEntry(final int theCharSetId, final long theObject, final int theCount) {
		mCharSetId = theCharSetId;
		mObject = theObject;
		mCount = theCount;
	}

	public int getCharSetId() {
		return mCharSetId;
	}

	public long getObject() {
		return mObject;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(final int theCount) {
		mCount = theCount;
	}

	/**
	 * Orders by characteristic set ID, then by object.
	 */
	@Override
	public int compareTo(final ObjectCountEntry theOther) {
		if (mCharSetId != theOther.mCharSetId) {
			return mCharSetId < theOther.mCharSetId ? -1 : 1;
		}
		if (mObject != theOther.mObject) {
			return mObject < theOther.mObject ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (!(theObj instanceof ObjectCountEntry)) {
			return false;
		}

		final ObjectCountEntry aEntry = (ObjectCountEntry) theObj;

		return mCharSetId == aEntry.mCharSetId && mObject == aEntry.mObject;
	}

	@Override
	public int hashCode() {
		return 31 * mCharSetId + (int) (mObject ^ (mObject >>> 32));
	}

	@Override
	public String toString() {
		return "(" + mCharSetId + ", " + mObject + ": " + mCount + ")";
	}
}
