package com.clarkparsia.license;

import com.google.common.base.Objects;

/**
 * <p>Default {@link Company}: just a name. Equal by name, so licenses holding equal companies are equal.</p>
 */
final class CompanyImpl implements Company {
	private final String mName;

	CompanyImpl(final String theName) {
		mName = theName;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof CompanyImpl && Objects.equal(mName, ((CompanyImpl) theObj).mName);
	}

	@Override
	public String toString() {
		return mName;
	}
}
