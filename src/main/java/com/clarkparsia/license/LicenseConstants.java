/*
 * Shared constants for the license package: a metadata version number, a default file name and a
 * set of lowercase string keys, plus six values computed at class initialization from long arrays
 * through a library helper rather than written as literals. PublicLicenseParam implements this
 * interface, so these names are in scope there without qualification.
 */
package com.clarkparsia.license;

import de.schlichtherle.util.ObfuscatedString;

@SuppressWarnings({"UnusedDeclaration"})
public interface LicenseConstants {
	/**
	 * the version of license metadata expected by this version of the library
	 */
	public static final String LICENSE_META_VERSION = "2";

	public static final String DEFAULT_LICENSE = "license.bin";

	// These are compile-time constant Strings, which the compiler inlines into callers, so
	// changing a value requires recompiling every class that uses it.
	public static final String PRODUCT_ID = "product_id";

	public static final String PRODUCT_VERSION = "product_version";

	public static final String VERSION_ISSUED = "version_issued";

	public static final String LICENSE_ID = "license_id";

	public static final String EMAIL = "email";

	public static final String NAME = "name";

	public static final String COMPANY = "company";

	public static final String TYPE = "type";

	public static final String FLOATING = "floating";

	public static final String DOWNLOAD = "download";

	public static final String NOTE = "note";

	public static final String META_VERSION = "meta_version";

	public static final String MAINTENANCE = "maintenance";

	// Unlike the literals above, these are not compile-time constants: each is evaluated once when
	// the interface is initialized, and callers read the field at runtime.
	public static final String ALIAS = new ObfuscatedString(new long[]{3358506732775081663L, 1678769015066882932L, 5735477489144506645L}).toString();

	public static final String STORE_PWD = new ObfuscatedString(new long[]{-2224004090708151816L, -4564651349334634995L, -8010471472757019785L}).toString();

	public static final String CIPHER_PWD = new ObfuscatedString(new long[]{1488270010106662628L, -8688367825057211552L, -7458672229563058423L, 395524817774678272L}).toString();

	public static final String KEY_PWD = new ObfuscatedString(new long[]{5698590127729085022L, -634196205157849763L, -7673842468963774438L}).toString();

	public static final String PRIVATE_KEYSTORE = new ObfuscatedString(new long[]{8068305098919585761L, 453963311090748115L, 1752092932647075400L}).toString();

	public static final String PUBLIC_KEYSTORE = new ObfuscatedString(new long[]{2431543667033911853L, -6772360131378213757L, -3804072361584117697L}).toString();

}
