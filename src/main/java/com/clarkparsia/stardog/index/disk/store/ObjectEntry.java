package com.clarkparsia.stardog.index.disk.store;

/**
 * A subject and an object of a characteristic set, tagged with the ID of that set.
 */
public final class ObjectEntry {

	public final int charSetId;

	public final long subjectId;

	public final long objectId;

	public ObjectEntry(final int theCharSetId, final long theSubjectId, final long theObjectId) {
		charSetId = theCharSetId;
		subjectId = theSubjectId;
		objectId = theObjectId;
	}

	@Override
	public String toString() {
		return "(" + charSetId + ", " + subjectId + ", " + objectId + ")";
	}
}
