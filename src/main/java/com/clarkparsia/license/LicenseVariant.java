package com.clarkparsia.license;

/**
 * <p>The variant of the product a license is for. {@link DefaultLicense.Builder} defaults to {@link #Community}.</p>
 */
public enum LicenseVariant {
	Community
}
