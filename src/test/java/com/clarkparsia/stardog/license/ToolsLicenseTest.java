/*
 * Runs the licence printer on a key path inside a fresh, empty directory and expects an
 * InvalidLicenseException whose cause is the FileNotFoundException for the absent key.
 */
package com.clarkparsia.stardog.license;

import com.clarkparsia.license.InvalidLicenseException;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * {@link PrintLicenseInfo} on a home without a licence key.
 */
public class ToolsLicenseTest {
	@Test
	public void printLicenseInfoWithoutKey() throws Exception {
		File aHome = File.createTempFile("toolhome", "");
		// Deleting the temp file and making a directory with its name gives a new, empty
		// directory.
		aHome.delete();
		aHome.mkdirs();
		try {
			PrintLicenseInfo.main(new String[] { new File(aHome, "stardog-license-key.bin").getPath() });
			fail("a missing key is no licence");
		}
		catch (InvalidLicenseException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FileNotFoundException);
		}
	}
}
