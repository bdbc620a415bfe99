package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.base.Pair;

import java.util.Comparator;

/**
 * Orders (characteristic set ID, subject) pairs by set ID, then by subject, so that the subjects of
 * one set are stored next to each other.
 */
final class SubjectComparator implements Comparator<Pair<Integer, Long>> {

	@Override
	public int compare(final Pair<Integer, Long> theFirst, final Pair<Integer, Long> theSecond) {
		final int aResult = theFirst.first.compareTo(theSecond.first);
		return aResult != 0 ? aResult : theFirst.second.compareTo(theSecond.second);
	}
}
