package com.clarkparsia.license;

import de.schlichtherle.license.KeyStoreParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>The key store holding the certificate (public key) that licenses are verified against. It is read from the
 * class path; it holds no private key, so there is no key password.</p>
 */
final class PublicKeyStoreParam implements KeyStoreParam, LicenseConstants {

	@Override
	public InputStream getStream() throws IOException {
		final InputStream aStream = Utils.classLoaderToUse(PublicKeyStoreParam.class).getResourceAsStream(PUBLIC_KEYSTORE);

		// without the key store no license can be verified, so every license is refused
		if (aStream == null) {
			throw new FileNotFoundException("The public key store for verifying licenses was not found");
		}

		return aStream;
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}

	@Override
	public String getStorePwd() {
		return STORE_PWD;
	}

	/**
	 * Null: a client may not hold a private key nor its password, and TrueLicense refuses a public key store that
	 * names one.
	 */
	@Override
	public String getKeyPwd() {
		return null;
	}
}
