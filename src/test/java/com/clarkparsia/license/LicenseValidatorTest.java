package com.clarkparsia.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * <p>Tests for {@link LicenseValidator}.</p>
 */
public class LicenseValidatorTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * A file of random bytes is no license key and must be refused.
	 */
	@Test(expected = InvalidLicenseException.class)
	public void testRandomBytesAreRefused() throws Exception {
		final byte[] aBytes = new byte[64];
		new Random(42).nextBytes(aBytes);

		final File aFile = mFolder.newFile("stardog-license-key.bin");
		write(aFile, aBytes);

		// "1.1" is the version the product runs as (Stardog.VERSION)
		LicenseValidator.forProduct("stardog").withVersion("1.1").validate(aFile);
	}

	private static void write(final File theFile, final byte[] theBytes) throws IOException {
		final FileOutputStream aOut = new FileOutputStream(theFile);

		try {
			aOut.write(theBytes);
		}
		finally {
			aOut.close();
		}
	}
}
