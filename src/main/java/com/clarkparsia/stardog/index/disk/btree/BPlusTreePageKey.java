package com.clarkparsia.stardog.index.disk.btree;

/**
 * Key of a page in a page cache: the id of the tree owning the page and the page id. A cache
 * shared by several trees therefore holds the pages of each tree apart.
 */
public final class BPlusTreePageKey {

	private final long mInstanceId;

	private final long mPageId;

	private BPlusTreePageKey(final long theInstanceId, final long thePageId) {
		mInstanceId = theInstanceId;
		mPageId = thePageId;
	}

	/**
	 * Creates the key of the page {@code thePageId} of the tree {@code theInstanceId}.
	 */
	public static BPlusTreePageKey of(final long theInstanceId, final long thePageId) {
		return new BPlusTreePageKey(theInstanceId, thePageId);
	}

	/**
	 * @return the id of the tree owning the page
	 */
	public long instanceId() {
		return mInstanceId;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}

		if (!(theObj instanceof BPlusTreePageKey)) {
			return false;
		}

		final BPlusTreePageKey aKey = (BPlusTreePageKey) theObj;

		return mInstanceId == aKey.mInstanceId && mPageId == aKey.mPageId;
	}

	@Override
	public int hashCode() {
		return 31 * (int) (mInstanceId ^ (mInstanceId >>> 32)) + (int) (mPageId ^ (mPageId >>> 32));
	}

	@Override
	public String toString() {
		return mInstanceId + ":" + mPageId;
	}
}
