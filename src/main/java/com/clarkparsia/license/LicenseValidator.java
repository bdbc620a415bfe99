/*
 * Checks a license file against a product, an optional product version and required metadata
 * values. forProduct starts with no version and no features, and withVersion and usingFeature each
 * return a new instance, leaving the original unchanged so a configured validator can be shared.
 * validate verifies the file's content through a LicenseManager built for the product and wraps it
 * as a License. It then applies the version and feature checks and maps failures onto the
 * library's own exceptions.
 */
package com.clarkparsia.license;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * <p>Utility for validating licenses and checking for various properties (e.g., verifying a license is at least a certain version number).
 *
 */
public final class LicenseValidator {

	private final String mProduct;

	private final String mVersion;

	private final ImmutableMap<String, String> mFeatures;

	private LicenseValidator(String theProduct, String theVersion, ImmutableMap<String, String> theMap) {
		mProduct = theProduct;
		mVersion = theVersion;
		mFeatures = theMap;
	}

	public static LicenseValidator forProduct(String theProduct) {
		return new LicenseValidator(theProduct, null, ImmutableMap.<String, String>of());
	}

	public LicenseValidator withVersion(String theVersion) {
		return new LicenseValidator(mProduct, theVersion, mFeatures);
	}

	public LicenseValidator usingFeature(String theKey, String theValue) {
		// ImmutableMap.Builder rejects duplicate keys, so requiring the same key twice throws
		// IllegalArgumentException here rather than replacing the earlier value.
		return new LicenseValidator(mProduct, mVersion, ImmutableMap.<String, String>builder().putAll(mFeatures).put(theKey, theValue).build());
	}

	public License validate(File theFile) throws InvalidLicenseException, ExpiredLicenseException, IOException {
		final LicenseManager aManager = new LicenseManager(new PublicLicenseParam(mProduct));

		FileInputStream aInput = null;

		try {
			aInput = new FileInputStream(theFile);

			// throws exceptions
			final LicenseContent aContent = aManager.verify(ByteStreams.toByteArray(aInput));

			License aInfo = new LicenseContentLicense(aContent);

			if (mVersion != null) {
				// The license's version is used as the expression, and the configured product
				// version is the value tested against it.
				boolean isValid = VersionValidator.forExpression(aInfo.getVersion()).isValid(mVersion);

				if (!isValid) {
					throw new InvalidLicenseVersionException(String.format("The license is for version %s, the current version of the product is %s.", aInfo.getVersion(), mVersion));
				}
			}

			// Each required feature must be present in the license data with an exactly equal
			// value; a missing key and a different value produce different messages.
			for (Map.Entry<String, String> aEntry : mFeatures.entrySet()) {
				final String aValue = (String) aInfo.getData().get(aEntry.getKey());

				if (aValue == null) {
					throw new InvalidLicenseException("The license is missing a required feature");
				}

				if (!aValue.equals(aEntry.getValue())) {
					throw new InvalidLicenseException("The license has an invalid value for a required feature");
				}
			}


			return aInfo;
		}
		catch (Exception e) {
			// Expiry is recognized only from a LicenseContentException whose message contains
			// "expired" in any letter case; other verification failures fall through to the
			// generic wrap below.
			if (e instanceof LicenseContentException && e.getMessage().toLowerCase().contains("expired")) {
				throw new ExpiredLicenseException(e);
			}

			Throwables.propagateIfInstanceOf(e, InvalidLicenseException.class);


			// Everything else is wrapped as InvalidLicenseException, including an IOException from
			// opening or reading the file, so only close() can let an IOException out of this
			// method.
			throw new InvalidLicenseException(e);
		}
		finally {
			if (aInput != null) {
				aInput.close();
			}
		}
	}
}
