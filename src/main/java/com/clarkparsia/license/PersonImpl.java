/*
 * Immutable value object: the constructor sets name, email and company once. Any of them may be
 * null, and hashCode and equals use the same three fields, so equal persons always hash alike.
 */
package com.clarkparsia.license;

import com.google.common.base.Objects;

/**
 * <p>Default {@link Person}. Equal by name, email and company, as {@link DefaultLicense#equals} relies on.</p>
 */
final class PersonImpl implements Person {
	private final String mName;

	private final String mEmail;

	private final Company mCompany;

	PersonImpl(final String theName, final String theEmail, final Company theCompany) {
		mName = theName;
		mEmail = theEmail;
		mCompany = theCompany;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getEmail() {
		return mEmail;
	}

	@Override
	public Company getCompany() {
		return mCompany;
	}

	@Override
	public int hashCode() {
		// A null field counts as 0 in the hash instead of throwing.
		return Objects.hashCode(mName, mEmail, mCompany);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof PersonImpl) {
			PersonImpl aPerson = (PersonImpl) theObj;

			// Objects.equal treats two nulls as equal, so two persons without a company can still
			// match.
			return Objects.equal(mName, aPerson.mName) && Objects.equal(mEmail, aPerson.mEmail) && Objects.equal(mCompany, aPerson.mCompany);
		}

		return false;
	}
}
