package com.clarkparsia.license;

import de.schlichtherle.license.CipherParam;

/**
 * <p>The password of the cipher that license keys are encrypted with.</p>
 */
final class DefaultCipherParam implements CipherParam, LicenseConstants {

	@Override
	public String getKeyPwd() {
		return CIPHER_PWD;
	}
}
