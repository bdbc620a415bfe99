/*
 * Supplies the LicenseManager created in LicenseValidator with the product as the subject, plus a
 * new key store parameter object and a new cipher parameter object on each call.
 */
package com.clarkparsia.license;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

final class PublicLicenseParam implements LicenseParam, LicenseConstants {

	private final String mSubject;
	private final Supplier<Preferences> mPreferencesSupplier;

	PublicLicenseParam(String theSubject) {
		// Without a supplier, getPreferences always returns null.
		this(theSubject, Suppliers.<Preferences>ofInstance(null));
	}

	PublicLicenseParam(String theSubject, Supplier<Preferences> thePreferencesSupplier) {
		mSubject = theSubject;
		mPreferencesSupplier = thePreferencesSupplier;
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	@Override
	public Preferences getPreferences() {
		return mPreferencesSupplier.get();
	}

	@Override
	public KeyStoreParam getKeyStoreParam() {
		return new PublicKeyStoreParam();
	}

	@Override
	public CipherParam getCipherParam() {
		return new DefaultCipherParam();
	}
}
