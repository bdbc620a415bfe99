package com.clarkparsia.blackout;

/**
 * <p>The atoms a selection function selected in a clause: the head, some body atoms, or none;
 * and whether the clause is to be dropped once saturation ends.</p>
 */
final class SelectionInfo {

	private final Clause mClause;

	private final Term[] mBody;

	private final boolean mHeadSelected;

	private final boolean[] mBodySelected;

	private final boolean mToBePruned;

	SelectionInfo(final Clause theClause, final boolean theHeadSelected, final boolean[] theBodySelected, final boolean theToBePruned) {
		mClause = theClause;
		mBody = theClause.getBody();
		mHeadSelected = theHeadSelected;
		mBodySelected = theBodySelected;
		mToBePruned = theToBePruned;
	}

	Clause getClause() {
		return mClause;
	}

	Term[] getBody() {
		return mBody;
	}

	boolean isHeadSelected() {
		return mHeadSelected;
	}

	boolean isBodySelected(final int theIndex) {
		return mBodySelected[theIndex];
	}

	boolean isToBePruned() {
		return mToBePruned;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof SelectionInfo && mClause.equals(((SelectionInfo) theObj).mClause);
	}

	@Override
	public int hashCode() {
		return mClause.hashCode();
	}
}
