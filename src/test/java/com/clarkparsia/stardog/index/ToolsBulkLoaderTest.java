/*
 * Generates one benchmark university in memory to count its distinct statements, then runs the
 * bulk loader tool on a fresh directory. It checks that the tool's printed statistics and the
 * index it leaves on disk both match that count.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.google.common.collect.Sets;
import edu.lehigh.swat.bench.uba.Generator;
import edu.lehigh.swat.bench.uba.RDFHandlerWriter;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.rio.helpers.StatementCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;

import static com.clarkparsia.stardog.ToolsTest.number;
import static com.clarkparsia.stardog.ToolsTest.out;
import static com.clarkparsia.stardog.index.ToolsIndexTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@link TestBulkLoaderPerformance}, in a JVM of its own: it shuts the program's executor down when it ends.
 */
public class ToolsBulkLoaderTest {
	/**
	 * The generated university goes into a disk index with statistics.
	 */
	@Test
	public void testBulkLoaderPerformance() throws Exception {
		final File aDir = ToolsIndexTest.newDir();
		Set<Statement> aAll = Sets.newHashSet();
		Generator aGenerator = new Generator();
		// The generator's progress output goes to a buffer that is never read.
		aGenerator.out = new PrintStream(new ByteArrayOutputStream());
		// aAll is a hash set, so repeated statements count once; every size compared below is a
		// count of distinct statements.
		aGenerator.start(1, 1, 0, 0, new RDFHandlerWriter(aGenerator, new StatementCollector(aAll)));

		// newDir deletes the temp file it creates, so the tool gets a path with nothing on it and
		// builds the index there.
		String aOut = out(new Main() { public void run() throws Exception { TestBulkLoaderPerformance.main(args("-d", aDir, "lubm1")); } });
		assertTrue(aOut, aOut.contains("Operation: STATS"));
		assertTrue(aOut, aOut.contains("Index: DISK"));
		assertEquals(aAll.size(), number(aOut, "Operation: STATS Triples: ([\\d,]+) "));

		// Reads the index back from disk, so the count is checked apart from what the tool
		// printed.
		Index aIndex = TestUtil.getIndexIO().read(aDir);
		try {
			assertEquals(aAll.size(), Indexes.size(aIndex));
		}
		finally {
			// Closed in finally, so the index is closed even when the assertion fails.
			aIndex.close();
		}
	}
}
