package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.ToolsTest.Main;
import org.junit.Test;

import java.io.File;

import static com.clarkparsia.stardog.ToolsTest.out;
import static com.clarkparsia.stardog.index.ToolsIndexTest.FOAF;
import static com.clarkparsia.stardog.index.ToolsIndexTest.args;
import static com.clarkparsia.stardog.index.ToolsIndexTest.index;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * {@link PrintIndexInfo}, in a JVM of its own: it shuts the program's executor down when it ends.
 */
public class ToolsIndexInfoTest {
	@Test
	public void printIndexInfo() throws Exception {
		final File aDir = index(FOAF);
		String aOut = out(new Main() { public void run() throws Exception { PrintIndexInfo.main(args(aDir, "verify")); } });
		assertTrue(aOut, aOut.contains("Verify: true"));
		assertTrue(aOut, aOut.contains("| index.size "));
		// the size of each order, each as many as iterating over it gives
		assertTrue(aOut, aOut.contains("SPO: 5 (5) \n") && aOut.contains("OSPC: 5 (5) \n") && aOut.contains("PC: 2 (2) \n"));
		assertFalse(aOut, aOut.contains("ERROR"));
		assertTrue(aOut, aOut.contains("Dictionary: "));
		assertTrue(aOut, aOut.contains("Char Sets: 2"));
		assertTrue(aOut, aOut.contains("Subject Count: 3"));
		assertTrue(aOut, aOut.matches("(?s).*\\| \\d+ +\\| false +\\| 4 +\\| \\w+:name +\\|.*"));
	}
}
